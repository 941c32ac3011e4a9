/*
 * Stand-in for androidx.fragment (not served from any registry here) with only the called
 * members, plus a host for tests: addFragment, resumeFragment, pauseFragment and removeFragment
 * move a fragment through its states and call the registered callbacks in the androidx order.
 */
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final List<FragmentLifecycleCallbacks> mCallbacks = new CopyOnWriteArrayList<>();

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    /** The stand-in has no child fragments, so recursive is not used. */
    public void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks cb, boolean recursive) {
        mCallbacks.add(cb);
    }

    /** Attaches the fragment to the activity and moves it up to started. */
    public void addFragment(Fragment f) {
        f.mActivity = mActivity;
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentPreAttached(this, f, mActivity);
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentAttached(this, f, mActivity);
        // savedInstanceState is always null here, whereas androidx passes the saved Bundle when a
        // fragment is restored.
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentPreCreated(this, f, null);
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentCreated(this, f, null);
        // A new blank View replaces the view that androidx would pass here, the one the fragment
        // returned from onCreateView.
        View view = new View(mActivity);
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentViewCreated(this, f, view, null);
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentActivityCreated(this, f, null);
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentStarted(this, f);
    }

    public void resumeFragment(Fragment f) {
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentResumed(this, f);
    }

    public void pauseFragment(Fragment f) {
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentPaused(this, f);
    }

    /** Moves a started (not resumed) fragment down to detached. */
    public void removeFragment(Fragment f) {
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentStopped(this, f);
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentViewDestroyed(this, f);
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentDestroyed(this, f);
        for (FragmentLifecycleCallbacks cb : mCallbacks) cb.onFragmentDetached(this, f);
        f.mActivity = null;
    }

    public abstract static class FragmentLifecycleCallbacks {
        public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
        }

        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
        }

        public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        }

        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        }

        public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        }

        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        }

        public void onFragmentStarted(FragmentManager fm, Fragment f) {
        }

        public void onFragmentResumed(FragmentManager fm, Fragment f) {
        }

        public void onFragmentPaused(FragmentManager fm, Fragment f) {
        }

        public void onFragmentStopped(FragmentManager fm, Fragment f) {
        }

        public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
        }

        public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
        }

        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        }

        public void onFragmentDetached(FragmentManager fm, Fragment f) {
        }
    }
}
