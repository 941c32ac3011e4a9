/*
 * Reports the device's identity and hardware, reading the build fields from android.os.Build on
 * each call. The screen size is read once, when the object is constructed.
 */
package com.tordenix.rum.android.sdk.info;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The device's id, make, model, CPU architecture and screen size.
 */
public class DeviceDetails {
    private final String deviceId;
    private final String screenResolution;

    public DeviceDetails(Context context, String deviceId) {
        this.deviceId = deviceId;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width first, as in 1080*2400. The size is taken from the orientation at construction and
        // is not updated later.
        this.screenResolution = metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getName() {
        return Build.DEVICE;
    }

    public String getArch() {
        // The first supported ABI is the device's preferred one; the JVM's os.arch is used only
        // when the list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
