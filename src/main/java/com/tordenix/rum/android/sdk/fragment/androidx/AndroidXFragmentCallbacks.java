/*
 * Turns fragment lifecycle events into view events: pre-attach and view creation are passed to a
 * ViewTracker together with a per-instance key, resume opens a view in the shared ViewManager, and
 * pause closes it by the same key. Destruction is passed to the tracker with the activity only.
 * The key combines the class name with the fragment's identity hash, so several instances of one
 * fragment class stay apart. The remaining overrides only call super.
 */
package com.tordenix.rum.android.sdk.fragment.androidx;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.tracker.ViewTracker;
import com.tordenix.rum.capture.view.ViewManager;

public  class AndroidXFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    public static final String TAG = "CaptureFragmentAndroidX";

    /**
     * One tracker per callbacks object; CaptureFragmentService creates one object per activity, so
     * this state is per activity.
     */
    public final ViewTracker viewTracker = new ViewTracker();

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
        super.onFragmentAttached(fm, fragment, context);
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment fragment, Bundle savedInstanceState) {
        super.onFragmentCreated(fm, fragment, savedInstanceState);
    }

    @Override
    public void onFragmentPreCreated(FragmentManager fm, Fragment fragment, Bundle savedInstanceState) {
        super.onFragmentPreCreated(fm, fragment, savedInstanceState);
    }

    @Override
    public void onFragmentSaveInstanceState(FragmentManager fm, Fragment fragment, Bundle outState) {
        super.onFragmentSaveInstanceState(fm, fragment, outState);
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View v, Bundle savedInstanceState) {
        super.onFragmentViewCreated(fm, fragment, v, savedInstanceState);
        // The key is rebuilt the same way in every callback, so events for one fragment instance
        // carry matching keys.
        String fragmentKey = buildFragmentKey(getFragmentName(fragment), fragment);
        viewTracker.onViewCreated(fragment.getActivity(), fragmentKey);
    }

    @Override
    public void onFragmentPreAttached(FragmentManager fm, Fragment fragment, Context context) {
        super.onFragmentPreAttached(fm, fragment, context);
        String fragmentKey = buildFragmentKey(getFragmentName(fragment), fragment);
        viewTracker.onViewPreAttached(fragment.getActivity(), fragmentKey);
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
        super.onFragmentPaused(fm, fragment);
        String fragmentKey = buildFragmentKey(getFragmentName(fragment), fragment);
        // Closes the view that onFragmentResumed opened; the key matches because it comes from the
        // same fragment instance.
        ViewManager.getInstance().closeView(fragmentKey);
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
        super.onFragmentResumed(fm, fragment);
        String fragmentName = getFragmentName(fragment);
        String fragmentKey = buildFragmentKey(fragmentName, fragment);
        // Each resume opens a view with the readable name, the type "fragment" and the instance
        // key, so a resume and the following pause bracket the time the fragment is visible.
        ViewManager.getInstance().openView(fragmentName, "fragment", fragmentKey);
    }

    @Override
    public void onFragmentActivityCreated(FragmentManager fm, Fragment fragment, Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fm, fragment, savedInstanceState);
    }

    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment fragment) {
        super.onFragmentDetached(fm, fragment);
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment fragment) {
        super.onFragmentDestroyed(fm, fragment);
        // Destroy is reported with fragment.getActivity() only, without a key.
        viewTracker.onViewDestroyed(fragment.getActivity());
    }

    /**
     * 获取 Fragment 的名称
     *
     * @param fragment Fragment 实例
     * @return Fragment 的名称
     */
    public final String getFragmentName(Fragment fragment) {
        // getSimpleName returns an empty string for anonymous classes, so the fully qualified
        // binary name such as "com.example.Host$1" is used instead.
        String simpleName = fragment.getClass().getSimpleName();
        if (simpleName.isEmpty()) {
            return fragment.getClass().getName();
        }
        return simpleName;
    }

    /**
     * 构建 Fragment 的唯一 key
     */
    public final String buildFragmentKey(String fragmentName, Fragment fragment) {
        // For example, a HomeFragment whose identity hash is 12345 gives
        // "HomeFragment_fragment_12345"; the identity hash stays the same for the object's
        // lifetime, so all events of one instance share a key.
        return fragmentName + "_fragment_" + System.identityHashCode(fragment);
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
        super.onFragmentStarted(fm, fragment);
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment fragment) {
        super.onFragmentStopped(fm, fragment);
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment fragment) {
        super.onFragmentViewDestroyed(fm, fragment);
    }
}
