/*
 * Hooks fragment tracking into every activity created while the service is installed, by
 * registering itself as an activity lifecycle callback on install and unregistering on uninstall.
 * When an activity is created and is a FragmentActivity, it reflectively fetches its support
 * fragment manager and registers a fresh AndroidXFragmentCallbacks instance there. If any
 * reflective step fails, it retries the same steps with SupportFragmentCallbacks, and only logs if
 * that fails too. The other activity lifecycle callbacks do nothing, so all tracking state lives
 * in the per-activity fragment callback objects.
 */
package com.tordenix.rum.android.sdk.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.fragment.androidx.AndroidXFragmentCallbacks;
import com.tordenix.rum.android.sdk.fragment.support.SupportFragmentCallbacks;
import com.tordenix.rum.android.sdk.config.ConfigChangeEvent;
import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.utils.Preconditions;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OTelManager;

import java.lang.reflect.InvocationTargetException;

public class CaptureFragmentService extends CaptureService implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "CaptureFragmentService";

    public static CaptureFragmentService instance;
    /**
     * Returns a new service on each call.
     */
    public static CaptureFragmentService create(SdkContext context, OTelManager manager){
        return new CaptureFragmentService(context, manager);
    }

    /**
     * The same Application object is used for registering and unregistering, so uninstall removes
     * exactly the registration that install added.
     */
    public final Application application;

    public CaptureFragmentService(SdkContext context, OTelManager manager)  {
        super(context, manager);
        // The cast and the not-null check run at construction, so a context without an Application
        // fails here with the given message rather than later at install.
        this.application = Preconditions.checkNotNull((Application) context.getApplication(), "Application is required");
    }

    @Override
    public String getServiceName() {
        return "fragment";
    }

    @Override
    public void uninstall(ConfigChangeEvent event) {
        Logger.verbose(TAG, "start uninstall");

        // Only stops notifications for activities created after this point; fragment callbacks
        // already registered on existing fragment managers are not removed here.
        application.unregisterActivityLifecycleCallbacks(this);

        Logger.verbose(TAG, "end uninstall");
    }

    @Override
    public void install(ConfigChangeEvent event) {
        Logger.verbose(TAG, "start install");

        // Only activities created after this call reach onActivityCreated, so activities that
        // already exist when the service installs get no fragment callbacks.
        this.application.registerActivityLifecycleCallbacks(this);

        Logger.verbose(TAG, "end install");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug(TAG, "ActivityLifecycleIntegration onActivityCreated fragment");
        try {
            // Activities that are not FragmentActivity instances are skipped and get no fragment
            // tracking.
            if(FragmentActivity.class.isInstance(activity)){
                Logger.debug(TAG, "ActivityLifecycleIntegration add androidx. start");
                final FragmentActivity supportActivity = FragmentActivity.class.cast(activity);
                final Object supportFragmentManager =
                        FragmentActivity.class
                                .getMethod("getSupportFragmentManager")
                                .invoke(supportActivity);
                // Throws ClassNotFoundException when the androidx Fragment class cannot be loaded,
                // which sends control to the support fallback below.
                Class.forName("androidx.fragment.app.Fragment");
                // newInstance needs the public no-argument constructor; any failure here also
                // falls through to the support path.
                final Object fragmentLifecycleCallback =
                        AndroidXFragmentCallbacks.class.newInstance();
                // The second argument true is the recursive flag, so fragments nested inside other
                // fragments are reported to the same callbacks.
                supportFragmentManager
                        .getClass()
                        .getMethod(
                                "registerFragmentLifecycleCallbacks",
                                FragmentManager.FragmentLifecycleCallbacks.class,
                                boolean.class)
                        .invoke(supportFragmentManager, fragmentLifecycleCallback, true);
                Logger.debug(TAG, "ActivityLifecycleIntegration add androidx. end");
            }
        }catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException
                | InstantiationException e) {
            // Repeats the same lookup and registration without the class check, using
            // SupportFragmentCallbacks instead.
            try {
                // 使用兼容方式
                if(FragmentActivity.class.isInstance(activity)){
                    Logger.debug(TAG, "ActivityLifecycleIntegration add android support. start");
                    final Object supportActivity = FragmentActivity.class.cast(activity);
                    final Object supportFragmentManager =
                            FragmentActivity.class
                                    .getMethod("getSupportFragmentManager")
                                    .invoke(supportActivity);
                    final Object fragmentLifecycleCallback =
                            SupportFragmentCallbacks.class.newInstance();
                    supportFragmentManager
                            .getClass()
                            .getMethod(
                                    "registerFragmentLifecycleCallbacks",
                                    FragmentManager.FragmentLifecycleCallbacks.class,
                                    boolean.class)
                            .invoke(supportFragmentManager, fragmentLifecycleCallback, true);
                    Logger.debug(TAG, "ActivityLifecycleIntegration add android support. end");
                }
            } catch (NoSuchMethodException
                     | IllegalAccessException
                     | InvocationTargetException
                     | InstantiationException e2) {
                // Failure of the fallback is only logged, so the activity continues without
                // fragment tracking.
                Logger.warning(TAG, "onActivityCreated error: %s", e2.getMessage());
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public String getCategory() {
        // Category under which this service is grouped with other view capture.
        return "view";
    }
}
