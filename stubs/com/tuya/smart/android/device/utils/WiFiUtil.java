/* Stand-in for the Tuya SDK (see README): written for this app, not the maker's code. */
package com.tuya.smart.android.device.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiUtil {

    /**
     * The SSID of the Wi-Fi the phone is on, without quotes; null when it is on none.
     */
    public static String getCurrentSSID(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return info.getSSID().replace("\"", "");
    }
}
