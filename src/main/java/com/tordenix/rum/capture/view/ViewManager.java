/*
 * Records screen views as OpenTelemetry spans, keyed by a view key the caller supplies. openView
 * starts a span carrying a fresh view id, the previous view as referrer and any load time cached
 * for that key, then writes the id and name to ViewState and SharedPreferences. closeView adds the
 * time spent and ends the span. handleView and dispatchView route open and close requests to these
 * two methods, and reportAppStart sends a separate application event. The span, start-time and
 * load-time maps share the view key, so a close has to use the same key as its open.
 */
package com.tordenix.rum.capture.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.view.ViewState;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.opentelemetry.api.trace.Span;

public class ViewManager {
    public static final String TAG = "ViewManager";
    /**
     * Spans per view key, ended and removed by closeView.
     */
    public final ConcurrentHashMap<String, Span> viewSpans = new ConcurrentHashMap<>();
    /**
     * Name of the most recently opened view, read and replaced by swapLastView; it stays empty
     * until the first view opens.
     */
    public String lastView = "";
    /**
     * Load times cached by setLoadTime and consumed once by the next openView for the same key.
     */
    public final ConcurrentHashMap<String, Long> viewLoadTimes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> viewStartTimes = new ConcurrentHashMap<>();

    public ViewManager() {
    }

    public static ViewManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns the referrer for the view about to open and records the argument as the new last
     * view: opening A and then B yields "root" for A and "A" for B.
     */
    public final String swapLastView(String referrer) {
        Logger.verbose(TAG, "getLastView: %s", lastView);
        if (TextUtils.isEmpty(lastView)) {
            lastView = referrer;
            return "root";
        } else {
            String tempView = lastView;
            lastView = referrer;
            return tempView;
        }
    }

    public void setLoadTime(String key, long loadTime) {
        viewLoadTimes.put(key, loadTime);
    }

    public void openView(final String viewName, final String viewType, String viewKey) {
        // Start time in nanoseconds, which closeView uses to compute the time spent.
        viewStartTimes.put(viewKey, TimeUtils.nanoTime());

        long loadTime = 0;
        // The cached load time is removed after it is read, so opening the same key again without
        // a new setLoadTime reports 0.
        if (viewLoadTimes.get(viewKey) != null) {
            loadTime = viewLoadTimes.get(viewKey);
            viewLoadTimes.remove(viewKey);
        }
        final String referrer = swapLastView(viewName);
        final String viewId = UUID.randomUUID().toString();
        final long finalLoadTime = loadTime;
        Span span = OTelManager.recordEvent(viewName, new HashMap<String, Object>() {{
            put("timestamp", TimeUtils.currentTimestamp());
            put("view.id", viewId);
            put("view.name", viewName);
            put("view.view_type", viewType);
            put("view.type", "pv");
            put("view.referrer", referrer);
            put("screen.is_custom", false);
            put("view.load.event", finalLoadTime);
            put("event_type", "view");
        }}, false);
        viewSpans.put(viewKey, span);

        // 存入SP
        ViewState.viewId = viewId;
        ViewState.viewName = viewName;
        // Stored in a private-mode file named after the app id plus "_rum"; apply writes
        // asynchronously, while ViewState above is updated at once.
        SharedPreferences sharedPreferences = SdkContext.getInstance().getContext().getSharedPreferences(SdkContext.getInstance().getAppId() + "_rum", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("view.id", viewId);
            editor.putString("view.name", viewName);
            editor.apply();
        }
    }

    public void handleView(String key, int loadTime, boolean isOpen, String viewName, String viewType) {
        if (isOpen) {
            // 需要缓存
            setLoadTime(key, loadTime);
            // Caches the load time first so that openView picks it up for the same key.
            openView(viewName, "flutter", key);
        } else {
            closeView(key);
        }
    }

    public void closeView(String key) {
        // Time spent is counted in whole milliseconds: 1,500,000,000 ns elapsed gives 1500, and a
        // key that was never opened gives 0.
        long viewTimeSpent = 0;
        if (viewStartTimes.get(key) != null) {
            viewTimeSpent = (TimeUtils.nanoTime() - viewStartTimes.get(key)) / 1000 / 1000;
            // The start time is cleared even when no span exists for the key.
            viewStartTimes.remove(key);
        }
        if (!viewSpans.containsKey(key)) {
            Logger.warning(TAG, "closeView get key not exist:" + key);
            return;
        }

        Span span = viewSpans.get(key);
        OTelManager.setAttribute(span, "view.time_spent", viewTimeSpent);
        OTelManager.endSpan(span);
        viewSpans.remove(key);
    }

    public void reportAppStart(final String viewName) {
        // The returned span is neither stored nor ended here.
        OTelManager.recordEvent("app.lifecycle", new HashMap<String, Object>() {{
            put("timestamp", TimeUtils.currentTimestamp());
            put("event_type", "application");
            put("application.start", viewName);
        }});
    }

    /**
     * The id and name of the view open now, as every event carries them.
     */
    public static String getViewId() {
        return ViewState.viewId;
    }

    public static String getViewName() {
        return ViewState.viewName;
    }

    public static class SingletonHolder {
        public static final ViewManager INSTANCE = new ViewManager();
    }

    /**
     * Static entry point that forwards to the singleton's handleView.
     */
    public static void dispatchView(String key, int loadTime, boolean isOpen, String viewName, String viewType) {
        ViewManager.getInstance().handleView(key, loadTime, isOpen, viewName, viewType);
    }
}
