package com.tordenix.rum.android.sdk.util;

import android.util.Log;

/**
 * Text forms of a Throwable for exception and resource events.
 */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The class name of the throwable, or "" for null. */
    public static String getName(Throwable throwable) {
        return throwable == null ? "" : throwable.getClass().getName();
    }

    public static String getStackTraceString(Throwable throwable) {
        return throwable == null ? "" : Log.getStackTraceString(throwable);
    }

    public static String getErrorMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        return throwable.getMessage() == null ? throwable.getClass().getName() : throwable.getMessage();
    }
}
