package com.tordenix.rum.android.sdk.tracker;

import androidx.fragment.app.FragmentActivity;

import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.capture.view.ViewManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Measures the load time of a fragment view, from pre-attach to view created, and hands it to
 * ViewManager, which reports it when the view is opened on resume. Starts are kept per activity
 * and per view key.
 */
public class ViewTracker {
    private final Map<FragmentActivity, Map<String, Long>> pendingStarts = new WeakHashMap<>();

    public synchronized void onViewPreAttached(FragmentActivity activity, String key) {
        Map<String, Long> starts = pendingStarts.get(activity);
        if (starts == null) {
            starts = new HashMap<>();
            pendingStarts.put(activity, starts);
        }
        starts.put(key, TimeUtils.nanoTime());
    }

    /**
     * Without a recorded pre-attach for the key nothing is reported.
     */
    public synchronized void onViewCreated(FragmentActivity activity, String key) {
        Map<String, Long> starts = pendingStarts.get(activity);
        Long start = starts == null ? null : starts.remove(key);
        if (start == null) {
            return;
        }
        long loadTimeMs = (TimeUtils.nanoTime() - start) / 1000000L;
        ViewManager.getInstance().setLoadTime(key, loadTimeMs);
    }

    /**
     * Drops the starts still pending for the activity.
     */
    public synchronized void onViewDestroyed(FragmentActivity activity) {
        pendingStarts.remove(activity);
    }
}
