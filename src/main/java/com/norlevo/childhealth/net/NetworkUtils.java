/*
 * Maps Android's report of the active network onto NetWorkState and onto its header text. Both
 * methods read the live state on every call and keep nothing between calls.
 */
package com.norlevo.childhealth.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norlevo.childhealth.network.NetWorkState;

import java.util.Locale;

/**
 * Detects the active network. NetWorkMonitorManager and Util.isNetworkConnected use the same
 * detection, so the x-network header and the no-network dialogs always agree.
 */
public class NetworkUtils {

    /**
     * State of the active network, NONE when nothing is connected.
     */
    public static NetWorkState getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and no active network gives null info. Both cases,
        // like a network that is not connected, end as NONE.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetWorkState.NONE;
        }
        // DUN counts as mobile. Any other connected type not listed here, such as VPN or
        // Bluetooth, becomes OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetWorkState.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return NetWorkState.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetWorkState.ETHERNET;
            default:
                return NetWorkState.OTHER;
        }
    }

    /**
     * Value of the x-network header: "wifi", "mobile", "ethernet", "other" or "none"; never null.
     */
    public static String getNetworkType(Context context) {
        // Lowercasing uses Locale.ROOT so the header text does not change with the device
        // language. For example, WIFI gives "wifi" even under a Turkish locale.
        return getNetWorkState(context).name().toLowerCase(Locale.ROOT);
    }
}
