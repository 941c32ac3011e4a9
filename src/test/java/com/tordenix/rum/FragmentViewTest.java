package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.tracker.ViewTracker;
import com.tordenix.rum.capture.view.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stub.collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentViewTest {
    public static class HomeFragment extends Fragment {
    }

    @Test
    public void resumedThenPausedFragmentSendsOneViewEvent() throws Exception {
        Application app = RumTestSupport.appStart();
        try (CollectorServer server = RumTestSupport.startCollector()) {
            AlibabaCloudRum.start(app, server.endpoint(), "fragmentApp");
            // statechange is the last service the remote config turns on
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            RumTestSupport.await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());

            Robolectric.buildActivity(Activity.class).create();
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
            FragmentManager fm = activity.getSupportFragmentManager();
            HomeFragment fragment = new HomeFragment();
            fm.addFragment(fragment);
            fm.resumeFragment(fragment);
            Thread.sleep(300);
            fm.pauseFragment(fragment);
            fm.removeFragment(fragment);

            Map<String, Object> event = RumTestSupport.awaitEvent(server, FragmentViewTest::homeView);
            assertEquals("fragment", event.get("view_type"));
            assertNotNull(event.get("load_event"));
            assertTrue(((Number) event.get("time_spent")).longValue() >= 300);
            assertEquals(1, RumTestSupport.events(server).stream().filter(FragmentViewTest::homeView).count());
        }
    }

    @Test
    public void loadTimeRunsFromPreAttachToViewCreatedPerActivityAndKey() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
        FragmentActivity otherActivity = Robolectric.buildActivity(FragmentActivity.class).get();
        ViewTracker tracker = new ViewTracker();
        Map<String, Long> loadTimes = ViewManager.getInstance().viewLoadTimes;

        tracker.onViewPreAttached(activity, "a");
        tracker.onViewPreAttached(otherActivity, "b");
        Thread.sleep(50);
        tracker.onViewCreated(activity, "a");
        tracker.onViewCreated(activity, "b");
        assertTrue(loadTimes.get("a") >= 50);
        assertNull(loadTimes.get("b"));

        tracker.onViewDestroyed(otherActivity);
        tracker.onViewCreated(otherActivity, "b");
        assertNull(loadTimes.get("b"));
    }

    private static boolean homeView(Map<String, Object> event) {
        return "view".equals(event.get("event_type"))
                && "HomeFragment".equals(((Map<?, ?>) event.get("view")).get("name"));
    }
}
