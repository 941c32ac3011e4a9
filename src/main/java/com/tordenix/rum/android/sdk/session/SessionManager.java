/*
 * Keeps the current session id in static volatile fields and saves each new value as "session.id"
 * in the SharedPreferences file named by the SDK preferences prefix plus "_rum". An id is either
 * set directly at start, or staged as pending and taken up at the next update. When no usable
 * pending id exists, the update generates a fresh one.
 */
package com.tordenix.rum.android.sdk.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.util.MessageBuilder;
import com.tordenix.rum.android.sdk.utils.AppUtils;

public class SessionManager {
  public static final String tag = "SessionManager";
  // sessionId 的后缀标识
  public static final String idSuffix = "-11";
  public static volatile String sessionId;
  public static volatile String pendingSessionId;

  public static void initSessionId(String id) {
    if (TextUtils.isEmpty(id)) {
      sessionId = generateSessionId();
    } else if (id.equalsIgnoreCase(SdkContext.getInstance().getReservedSessionId())) {
      sessionId = generateSessionId();
    } else {
      sessionId = id;
    }
    Logger.debug(tag, MessageBuilder.begin("initSessionId now sessionId: ").append(sessionId).toString());
    // Needs SdkContext to hold an Android Context; apply() writes to disk in the background, while
    // the in-memory sessionId is already set.
    SharedPreferences sharedPreferences = SdkContext.getInstance().getContext().getSharedPreferences(SdkContext.getInstance().getPreferencesPrefix() + "_rum", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.putString("session.id", sessionId);
      edit.apply();
    }
  }

  public static String getSessionId() {
    return sessionId;
  }

  public static void updateSessionId() {
    // The pending id is not cleared after use. With pending "A", the first update sets "A"; the
    // next one finds them equal and generates a new id.
    if (!TextUtils.isEmpty(pendingSessionId) && !pendingSessionId.equalsIgnoreCase(sessionId)) {
      sessionId = pendingSessionId;
    } else {
      sessionId = generateSessionId();
    }
    Logger.debug(tag, MessageBuilder.begin("updateSessionId now sessionId: ").append(sessionId).toString());
    SharedPreferences sharedPreferences = SdkContext.getInstance().getContext().getSharedPreferences(SdkContext.getInstance().getPreferencesPrefix() + "_rum", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.putString("session.id", sessionId);
      edit.apply();
    }
  }

  public static void setPendingSessionId(String id) {
    // Null or empty input leaves the previous pending id in place.
    if (!TextUtils.isEmpty(id)) {
      pendingSessionId = id;
    }
  }

  public static String generateSessionId() {
    // A random value with "-11" appended.
    return (AppUtils.randomUuid() + idSuffix);
  }
}
