/*
 * Supplies device identifiers and network facts. The device id is generated once, persisted and
 * cached in the single instance, so later calls and later runs return the same UUID while the
 * stored value exists. The SIM and network values live in static fields that hold defaults until
 * queryNetworkState runs. Their getters only read those fields, so they show the last query's
 * result. The other statics read platform services on every call.
 */
package com.privirix.android.channel.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.util.PersistentUtil;

import java.util.UUID;

/**
 * Device identity and network facts. getDevId is a UUID made once and kept through
 * PersistentUtil; the statics read the platform services. queryNetworkState fills the values
 * that getSimOperator / getNetType / getSimNetType return.
 */
public class DeviceInfo {
    /**
     * Created eagerly; its only state is the cached devId.
     */
    private static final DeviceInfo sInstance = new DeviceInfo();

    /**
     * These defaults are what the getters return until queryNetworkState runs for the first time.
     */
    private static String simOperator = "none";
    private static String netType = "UNKNOWN";
    private static String simNetType = "none";

    private String devId;

    public static DeviceInfo getInstance() {
        return sInstance;
    }

    /** Null before CtxUtil.init (nothing to keep it in). */
    public synchronized String getDevId() {
        // The method is synchronized, so two concurrent first calls cannot generate and store two
        // different UUIDs.
        if (devId == null) {
            // Nothing is cached on this path, so a call made after init tries again.
            if (CtxUtil.getAppContext() == null) return null;
            // A value stored by an earlier run wins over a new UUID.
            devId = PersistentUtil.getInstance().getPersistentValue(SdkConst.DEVICE_ID);
            if (devId == null) {
                // A random UUID in its 36-character text form, stored at once so the next run
                // reads it back.
                devId = UUID.randomUUID().toString();
                PersistentUtil.getInstance().setPersistentValue(SdkConst.DEVICE_ID, devId);
            }
        }
        return devId;
    }

    /** No OAID provider (the device vendors' identifier service) exists on this host: always null. */
    public String getOaid() {
        return null;
    }

    /** The IMEI / device id, only with READ_PHONE_STATE granted; null otherwise or when refused. */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei(Context ctx) {
        // Without the grant this returns null before any telephony call is made.
        if (ctx == null || ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) return null;
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;
            // getImei is used from API 26 (O) onward and getDeviceId before that.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getAndroidId(Context ctx) {
        return ctx == null ? null : Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** "WIFI", "MOBILE" or "UNKNOWN" (no connection, another type, or not readable). */
    @SuppressWarnings("deprecation")
    public static String getNetworkState(Context ctx) {
        // The catch also covers a null ctx, which fails on the first call.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
            // A connected network of any other type, such as ethernet, falls through to UNKNOWN.
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "MOBILE";
            }
        } catch (Exception e) {
            // no context or no permission: unknown
        }
        return "UNKNOWN";
    }

    /**
     * Reads the SIM: operator name ("none" without a ready SIM), the mobile network type name
     * (e.g. "LTE"; "UNKNOWN" when not readable) and the SIM operator code (MCC+MNC, "none" without SIM).
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static void queryNetworkState(Context ctx) {
        // These locals are written to the statics after the try whatever happens. If an exception
        // stops the reads, values read before it are kept and the rest fall back to these
        // defaults.
        String op = "none", net = "UNKNOWN", simNet = "none";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // An absent, locked or otherwise not ready SIM leaves all three defaults in place.
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                if (!TextUtils.isEmpty(tm.getSimOperatorName())) op = tm.getSimOperatorName();
                if (!TextUtils.isEmpty(tm.getSimOperator())) simNet = tm.getSimOperator();
                try {
                    net = networkTypeName(tm.getNetworkType());
                } catch (SecurityException e) {
                    // needs READ_PHONE_STATE on newer systems
                }
            }
        } catch (Exception e) {
            // no context or no telephony: keep the defaults
        }
        simOperator = op;
        netType = net;
        simNetType = simNet;
    }

    /**
     * Any type not listed here, including HSPA+ and the CDMA types, maps to "UNKNOWN".
     */
    private static String networkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    public static String getSimOperator() {
        return simOperator;
    }

    public static String getNetType() {
        return netType;
    }

    public static String getSimNetType() {
        return simNetType;
    }
}
