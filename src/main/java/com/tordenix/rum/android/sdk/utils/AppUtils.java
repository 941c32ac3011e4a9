/*
 * Stateless helpers used across the SDK: request keys for HTTP connections, process and foreground
 * checks, stream and asset reading, URL parsing, app metadata and time conversion. The stream
 * helpers build on each other. streamToString and readAssetText go through streamToByteArray,
 * which uses readAll, while readStreamBytes uses copyStream. The process helpers get the
 * application context from ContextHolder, so that holder must be set before they are called. Many
 * helpers report failure by returning null, an empty string or -1 rather than throwing.
 */
package com.tordenix.rum.android.sdk.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.context.ContextHolder;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.time.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    public static String TAG = "Utils";

    /**
     * Builds METHOD_URL, and when a content type is present appends the type and the content
     * length. For example, a POST with type application/json and length 42 gives
     * "POST_<url>_application/json_42".
     */
    public static String getRequestKey(HttpURLConnection conn) {
        String reqKey = conn.getRequestMethod() + "_" + conn.getURL().toString();
        String contentType = conn.getContentType();
        if (TextUtils.isEmpty(contentType)) {
            return reqKey;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(reqKey).append("_");
            sb.append(contentType).append("_");
            sb.append(conn.getContentLength());
            return sb.toString();
        }
    }

    public static boolean isNullOrEmpty(String title) {
        return title == null || title.isEmpty();
    }

    public static String getEmptyUuid() {
        return (new UUID(0, 0)).toString().replace("-", "");
    }

    /**
     * Returns true only when a process at foreground importance has exactly the app's package
     * name, so a secondary process with a suffixed name never counts.
     */
    public static boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null || appProcesses.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(ContextHolder.getContext().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default process shares the package name, so a process with any other name returns false.
     * An empty package name also gives false.
     */
    public static boolean isMainProcess() {
        Context context = ContextHolder.getContext();
        String processName = getProcessName();
        String pkgName = context.getPackageName();
        return !TextUtils.isEmpty(pkgName) && TextUtils.equals(pkgName, processName);
    }

    public static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Reads in 8 KB chunks until end of stream and closes the input in the finally block, even on
     * error. On an IOException it returns null rather than the partial buffer.
     */
    public static ByteArrayOutputStream readAll(InputStream targetStream) {
        if (targetStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[BUFFER_SIZE];
            int len;
            while ((len = targetStream.read(b, 0, b.length)) != -1) {
                bos.write(b, 0, len);
            }
            return bos;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                targetStream.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unlike readAll, this leaves the input open and lets an IOException reach the caller.
     */
    public static byte[] readStreamBytes(final InputStream in) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        copyStream(in, outStream);
        outStream.close();
        return outStream.toByteArray();
    }

    public static URL normalizeUrl(String spec) throws MalformedURLException, URISyntaxException {
        URL url = new URL(spec);
        return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL();
    }

    /**
     * Returns null for null input or for an encoding failure.
     */
    public static InputStream toInputStream(String content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] inputBytes = content.getBytes("utf-8");
            return new ByteArrayInputStream(inputBytes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void copyStream(final InputStream input, final OutputStream output) throws IOException {
        byte[] byteBuffer = new byte[4096];
        int len;
        while ((len = input.read(byteBuffer)) != -1) {
            output.write(byteBuffer, 0, len);
        }
    }

    /**
     * Returns "" when the asset cannot be opened, and null when it cannot be read.
     */
    public static String readAssetText(Context appContext, String assetFileName) {
        try {
            // The stream from the asset manager is closed inside readAll, so no close is needed
            // here.
            byte[] bytes = streamToByteArray(appContext.getApplicationContext().getAssets().open(assetFileName));
            return bytes == null ? null : new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static byte[] streamToByteArray(InputStream targetStream) {
        if (targetStream == null) {
            return null;
        }
        ByteArrayOutputStream bytes = readAll(targetStream);
        return bytes == null ? null : bytes.toByteArray();
    }

    /**
     * Returns "" only when the package lookup fails; otherwise it returns versionName as the
     * package manager gives it.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning(TAG, "getAppVersion failed, err: %s", e.getMessage());
            return "";
        }
        return info.versionName;
    }

    /**
     * A null or empty encoding defaults to UTF-8. A null byte array or an unknown encoding throws
     * inside the try, and that throw makes the method return null.
     */
    public static String streamToString(InputStream targetStream, String encoding) {
        try {
            byte[] data = streamToByteArray(targetStream);
            return new String(data, TextUtils.isEmpty(encoding) ? "utf-8" : encoding);
        } catch (Throwable e) {
        }
        return null;
    }

    public static String getUrlScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            URL uri = new URL(url);
            return uri.getProtocol();
        } catch (MalformedURLException e) {
            Logger.warning(TAG, "getSchemeFromUrl failed, err: %s", e.getMessage());
            return "";
        }
    }

    /**
     * On API 28 and up it asks Application directly. Older versions search the running processes
     * for this pid and return null when the list is empty or has no match.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        Context context = ContextHolder.getContext();
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = mActivityManager.getRunningAppProcesses();
        if (runningApps == null || runningApps.isEmpty()) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (pid == procInfo.pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    public static String getAppName(Context context) {
        PackageManager manager = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = manager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning(TAG, "getAppName failed, err: %s", e.getMessage());
            return "";
        }
        return (String) manager.getApplicationLabel(info);
    }

    /**
     * Estimates the start time on the SDK's nanoTime clock by subtracting how long the process has
     * run. For example, if elapsedRealtime is 10,000 ms and the process started at 8,500 ms, 1,500
     * ms (1.5e9 ns) is subtracted from TimeUtils.nanoTime(). Below API 24 it falls back to
     * ContextHolder.startNanos.
     */
    public static long getAppStartNanos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long processStartTimeMillis = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime();
            return TimeUtils.nanoTime() - TimeUnit.MILLISECONDS.toNanos(processStartTimeMillis);
        }
        return ContextHolder.startNanos;
    }

    /**
     * Null or negative input gives -1. Otherwise the division truncates, so 2,999,999 ns gives 2
     * ms.
     */
    public static long nanosToMillis(Long nanos) {
        if (nanos == null || nanos < 0) {
            return -1;
        }
        return nanos / 1000L / 1000L;
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

}
