// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here):
// reads the device's SIM carrier and active network through the context given to initJiYanSDK
// (under Robolectric a test sets both through ShadowTelephonyManager / ShadowConnectivityManager).
package com.xuanwu.jiyansdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.xuanwu.jiyansdk.AuthHelper;

public class NetworkInfo {

    /** The carrier from the SIM's MCC-MNC; NOSIM when no SIM is ready, UNKNOW for other carriers. */
    public static OperatorType getOperatorType() {
        Context ctx = AuthHelper.getContext();
        if (ctx == null) {
            return OperatorType.UNKNOW;
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY
                || TextUtils.isEmpty(tm.getSimOperator())) {
            return OperatorType.NOSIM;
        }
        switch (tm.getSimOperator()) {
            case "46000":
            case "46002":
            case "46007":
            case "46008":
                return OperatorType.CMCC;
            case "46001":
            case "46006":
            case "46009":
                return OperatorType.CUCC;
            case "46003":
            case "46005":
            case "46011":
                return OperatorType.CTCC;
            default:
                return OperatorType.UNKNOW;
        }
    }

    public static ActiveNetworkType getActiveNetworkType() {
        Context ctx = AuthHelper.getContext();
        if (ctx == null) {
            return ActiveNetworkType.UNKNOW;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ActiveNetworkType.UNKNOW;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ActiveNetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ActiveNetworkType.MOBILE;
            default:
                return ActiveNetworkType.UNKNOW;
        }
    }
}
