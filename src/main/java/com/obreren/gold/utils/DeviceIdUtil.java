/*
 * Returns a device identifier for this install: ANDROID_ID when available, otherwise a random UUID
 * kept in SharedPreferences.
 */
package com.obreren.gold.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdUtil {

    private static final String PREF_NAME = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * 优先使用 ANDROID_ID，取不到时生成一个 UUID 并保存，之后一直使用它。
     */
    public static String getUniqueDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, "");
        // Created only on the first call without ANDROID_ID; apply writes in the background, and
        // later calls read the same value back.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
