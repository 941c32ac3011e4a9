package com.tordenix.rum.android.sdk.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.info.DeviceDetails;
import com.tordenix.rum.android.sdk.info.OsInfo;

import java.util.UUID;

/**
 * What the events tell of the device and its OS. The device id is made once and kept in the
 * preferences, so it stays the same across runs.
 */
public class DeviceInfo {
    public static final String PREFS_NAME = "com.tordenix.rum.device";
    public static final String KEY_DEVICE_ID = "device.id";

    private final DeviceDetails device;
    private final OsInfo os;

    private DeviceInfo(Context context) {
        this.device = new DeviceDetails(context, deviceId(context));
        this.os = new OsInfo(context);
    }

    public static DeviceInfo from(Context context) {
        return new DeviceInfo(context.getApplicationContext());
    }

    public DeviceDetails getDevice() {
        return device;
    }

    public OsInfo getOs() {
        return os;
    }

    private static synchronized String deviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }
}
