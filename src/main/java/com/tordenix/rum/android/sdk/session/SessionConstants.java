/*
 * Fixed values: a key prefix, a mode name, and a debug flag that is off.
 */
package com.tordenix.rum.android.sdk.session;

public final class SessionConstants {
    public static final String sessionPrefix = "com.tordenix.rum.session";
    public static final String distributeMode = "distribute";
    public static final boolean debugEnabled = false;
}
