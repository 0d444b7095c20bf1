/*
 * Serves device and network facts from one shared instance. Each value is read from Build
 * constants or the DeviceInfo helper the first time it is needed, then kept in a field. Build
 * values stay cached once they are non-empty. Network values are read again only while they are
 * missing or hold a placeholder ("UNKNOWN" or "none"), and at most once per 5000 ms window. The
 * three SIM and net getters share one timestamp, and each calls DeviceInfo.queryNetworkState
 * before reading its own result.
 */
package com.privirix.qcsdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.DeviceInfo;

import java.lang.reflect.Method;

public class DeviceInfoCache {
    /**
     * Lazily filled caches. Every getter treats null or empty as "not read yet", so an empty
     * reading is tried again on the next call.
     */
    private String productModel;
    private String productBrand;
    private String product;
    private String versionRelease;
    private String sdkVersion;
    private String serial;
    private String imei;
    private String androidId;
    private String typeNetowrk;
    private String simOperator;
    private String netType;
    private String simNetType;


    /**
     * Time in ms of the last query made by getNetworkState. Starting at zero lets the first call
     * through, because any current time exceeds 5000.
     */
    private long typeNetowrkTime = 0;
    /**
     * Shared by getSimOperator, getNetType and getSimNetType. A query made by one of them holds
     * off the other two for 5000 ms, even while their own field is still empty.
     */
    private long queryNetworkStateTime = 0;


    /**
     * Created when the class loads, and getInstance always returns this same object.
     */
    private static DeviceInfoCache sInstance = new DeviceInfoCache();

    public static DeviceInfoCache getInstance() {
        return sInstance;
    }

    public String getVersionRelease() {
        if (TextUtils.isEmpty(versionRelease)) {
            versionRelease = Build.VERSION.RELEASE;
        }
        return versionRelease;
    }

    public String getProductModel() {
        if (TextUtils.isEmpty(productModel)) {
            productModel = Build.MODEL;
        }
        return productModel;
    }

    public String getProductBrand() {
        if (TextUtils.isEmpty(productBrand)) {
            productBrand = Build.BRAND;
        }
        return productBrand;
    }

    public String getProduct() {
        if (TextUtils.isEmpty(product)) {
            product = Build.PRODUCT;
        }
        return product;
    }

    public String getSdkVersion() {
        if (TextUtils.isEmpty(sdkVersion)) {
            // For example, SDK_INT 29 is cached as the string "29".
            int version = Build.VERSION.SDK_INT;
            sdkVersion = "" + version;
        }
        return sdkVersion;
    }

    public String getOaid() {
        return DeviceInfo.getInstance().getOaid();
    }

    /**
     * The serial is cached only once it is non-empty, so a denied permission or a failed read is
     * tried again on each call.
     */
    public String getSerialNumber(Context context) {
        if (TextUtils.isEmpty(serial)) {
            try {
                // API 28 and up read Build.getSerial, which needs READ_PHONE_STATE; without that
                // permission serial stays null. API 25 to 27 read Build.SERIAL, and API 24 and
                // below read the ro.serialno system property through reflection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        serial = Build.getSerial();
                    }
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    serial = Build.SERIAL;
                } else {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class);
                    serial = (String) get.invoke(c, "ro.serialno");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("e", "读取设备序列号异常：" + e.toString());
            }
        }
        return serial;
    }

    public String getImei(Context context) {
        if (TextUtils.isEmpty(imei)) {
            imei = DeviceInfo.getImei(context);
        }

        return imei;
    }

    public String getAndroidId(Context context) {
        if (TextUtils.isEmpty(androidId)) {
            androidId = DeviceInfo.getAndroidId(context);
        }
        return androidId;
    }


    public String getNetworkState(Context context) {
        // The value is queried again only while it is null, empty or "UNKNOWN", and only after
        // more than 5000 ms. For example, with the last query at 10000 ms, a call at 13000 returns
        // the cached value and a call at 15001 queries again.
        if (TextUtils.isEmpty(typeNetowrk) || "UNKNOWN".equals(typeNetowrk)) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - typeNetowrkTime > 5000) {
                typeNetowrkTime = nowTime;
                typeNetowrk = DeviceInfo.getNetworkState(context);
            }
        }
        return typeNetowrk;
    }

    public String getSimOperator(Context context) {
        if (TextUtils.isEmpty(simOperator) || "none".equals(simOperator)) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - queryNetworkStateTime > 5000) {
                // DeviceInfo.queryNetworkState runs before getSimOperator reads its result. A
                // value of "none" counts as missing, the same as empty.
                DeviceInfo.queryNetworkState(context);
                queryNetworkStateTime = nowTime;
                simOperator = DeviceInfo.getSimOperator();
            }
        }
        return simOperator;
    }

    public String getNetType(Context context) {
        if (TextUtils.isEmpty(netType)) {
            long nowTime = System.currentTimeMillis();
            // Unlike simOperator, netType and simNetType treat only null or empty as missing.
            if (nowTime - queryNetworkStateTime > 5000) {
                DeviceInfo.queryNetworkState(context);
                queryNetworkStateTime = nowTime;
                netType = DeviceInfo.getNetType();
            }
        }

        return netType;
    }


    public String getSimNetType(Context context) {
        if (TextUtils.isEmpty(simNetType)) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - queryNetworkStateTime > 5000) {
                DeviceInfo.queryNetworkState(context);
                queryNetworkStateTime = nowTime;
                simNetType = DeviceInfo.getSimNetType();
            }
        }

        return simNetType;
    }
}
