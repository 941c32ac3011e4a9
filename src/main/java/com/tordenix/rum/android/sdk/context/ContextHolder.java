package com.tordenix.rum.android.sdk.context;

import android.content.Context;

import com.tordenix.rum.android.sdk.time.TimeUtils;

/**
 * The application context and the process start time, held from app start by RumInitProvider
 * so that the SDK can be set up and started without passing a context.
 */
public final class ContextHolder {
    public static volatile long startNanos;
    private static volatile Context context;

    private ContextHolder() {
    }

    public static Context getContext() {
        return context;
    }

    static void hold(Context appContext) {
        context = appContext;
        startNanos = TimeUtils.nanoTime();
    }
}
