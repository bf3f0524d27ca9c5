package com.snail.market.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device facts that a login sends, and the network state.
 */
public class DeviceUtils {

    /**
     * Reads the model and the device id into AccountInfo. Where the system keeps the device id
     * from apps, the Android id stands for it.
     */
    public static void collectDeviceInfo(Activity activity) {
        AccountInfo info = AccountInfo.getInstance();
        info.model = Build.MODEL;
        try {
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            info.deviceId = telephony.getDeviceId();
        } catch (Exception e) {
            AppLog.debug("getDeviceId: " + e);
        }
        if (info.deviceId == null) {
            info.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
