/*
 * Sends an HTTP request through HttpUtil to the first URL of a list, adding app and device
 * identity headers. On each failure it moves to the next URL until one succeeds or the list runs
 * out. sendHttpReq and sendHttpReqSync store the list on the instance and pull URLs through the
 * synchronized getNextUrl, whose index advances by one for each URL it hands out. Header values
 * come from DeviceInfoCache, PropertiesUtil and QCConfigManager, and requests pass
 * QCSdkToolkit.HttpEncFunc to HttpUtil. Each failed attempt is logged and reported to the static
 * failCb, while the caller's callback sees only the final success or the last error.
 */
package com.privirix.qcsdk.util;

import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.Base64Util;
import com.privirix.android.channel.util.CryptoUtil;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.android.tracker.http.HttpRequestDelegate;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.SdkConst;

import java.util.HashMap;
import java.util.Map;

public class HttpWrapper {
    /**
     * The URL list and position shared by all attempts on this instance. urlIndex points at the
     * next URL to hand out.
     */
    private String[] urls = null;
    private int urlIndex = 0;
    /**
     * Static, so a listener set here is told about failed attempts from every HttpWrapper
     * instance.
     */
    public static HttpReqFailCb failCb = null;

    public interface HttpReqFailCb {
        void onFail(String url, int httpCode, Exception e);
    }

    /**
     * Returns null when no list is set or every URL has been used. With two URLs, successive calls
     * return urls[0], then urls[1], then null, because 2-1 < 2.
     */
    synchronized private String getNextUrl() {
        if (urls == null) return null;

        if (urls.length - 1 < urlIndex) return null;

        String url = urls[urlIndex];
        urlIndex++;
        return url;
    }

    /**
     * With a null or exhausted list nothing is sent and callback is never called.
     */
    public void sendHttpReq(String[] urls, Map<String, String> headers, final String content, final HttpUtil.Method method, final HttpUtil.Callback callback) {
        this.urls = urls;
        String url = getNextUrl();
        if (null != url) {
            httpReq(url, headers, content, method, callback);
        }
    }

    private void httpReq(final String url, final Map<String, String> headers, final String content, final HttpUtil.Method method, final HttpUtil.Callback callback) {
        // Caller headers are copied first, so the SDK headers put afterwards replace any caller
        // header with the same name. The caller's own map is left unmodified.
        final Map<String, String> modHeader = new HashMap<>();

        if (null != headers) {
            for (String key : headers.keySet()) {
                modHeader.put(key, headers.get(key));
            }
        }

        // Every value is fetched again on each attempt, so fields that DeviceInfoCache fills in
        // later show up in later requests.
        String osVersion = DeviceInfoCache.getInstance().getVersionRelease();
        String model = DeviceInfoCache.getInstance().getProductModel();
        String brand = DeviceInfoCache.getInstance().getProductBrand();
        String op = DeviceInfoCache.getInstance().getSimOperator(CtxUtil.getAppContext());
        String netType = DeviceInfoCache.getInstance().getNetworkState(CtxUtil.getAppContext());
        String gameId = PropertiesUtil.getPropertyValue("kGameId");
        String gameVersion = QCConfigManager.getGameSettingsInst().getGameVersion();
        String androidId = DeviceInfoCache.getInstance().getAndroidId(CtxUtil.getAppContext());
        String imei = DeviceInfoCache.getInstance().getImei(CtxUtil.getAppContext());
        String oaid = DeviceInfoCache.getInstance().getOaid();
        String sign = CryptoUtil.getPackageJksFpMd5(CtxUtil.getAppContext());
        String gamePackegName = CtxUtil.getAppPackageName();

        // Headers whose value is null are left out rather than sent empty. X-Env-Mode,
        // X-Sdk-Version and X-Device-Os are always present.
        modHeader.put("X-Env-Mode", CtxUtil.isDebuggable(CtxUtil.getAppContext()) ? "debug" : "release");
        if (gameId != null) modHeader.put("X-Game-Id", gameId);
        if (gameVersion != null) modHeader.put("X-Game-Version", gameVersion);
        if (gamePackegName != null) modHeader.put("X-Game-Package", gamePackegName);
        if (sign != null) modHeader.put("X-Game-Sign", sign);
        modHeader.put("X-Sdk-Version", SdkConst.SDK_VERSION_NAME);
        modHeader.put("X-Device-Os", "android " + osVersion);
        if (imei != null) modHeader.put("X-Device-Imei", imei);
        if (oaid != null) modHeader.put("X-Device-Oaid", oaid);
        if (androidId != null) modHeader.put("X-Device-AndroidId", androidId);
        // Model, brand and operator are Base64-encoded before sending. Empty values are skipped as
        // well as null ones.
        if (!TextUtils.isEmpty(model))
            modHeader.put("X-Device-Terminal", Base64Util.stringToBase64(model));
        if (!TextUtils.isEmpty(brand))
            modHeader.put("X-Device-Brand", Base64Util.stringToBase64(brand));
        if (!TextUtils.isEmpty(op))
            modHeader.put("X-Net-Operators", Base64Util.stringToBase64(op));
        if (!TextUtils.isEmpty(netType))
            modHeader.put("X-Net-Type", netType);
        Log.d("HttpWrapper", "HttpUtil modHeader:" + modHeader.toString());

        HttpUtil.sendHttpRequest(url, modHeader, content, method, QCSdkToolkit.HttpEncFunc, null, new HttpUtil.Callback() {

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(int httpCode, String errMsg, Exception e) {
                Log.e("HttpWrapper", "HttpUtil url:  " + url + " ， onError: httpCode " + httpCode + "，errMsg:  " + errMsg + "，Exception:  " + e.getMessage());
                // Each failure is also passed to HttpRequestDelegate as one line of text.
                HttpRequestDelegate.getInstance().trackHttpError("HttpUtil url:  " + url + " ， onError: httpCode " + httpCode + "，errMsg:  " + errMsg + "，Exception:  " + e.getMessage());
                if (null != failCb) {
                    failCb.onFail(url, httpCode, e);
                }
                // This local url shadows the failed one from here on. The retry passes modHeader,
                // which already holds the SDK headers, and those headers are written over it again
                // on the next attempt.
                String url = getNextUrl();
                if (null != url) {
                    httpReq(url, modHeader, content, method, callback);
                } else {
                    // Reached only after every URL has failed, and reports the last attempt's
                    // code, message and exception.
                    callback.onError(httpCode, errMsg, e);
                }
            }
        });
    }


    /**
     * Uses the same URL fallback as sendHttpReq, but the first attempt goes through
     * HttpUtil.sendHttpReqSync.
     */
    public void sendHttpReqSync(String[] urls, Map<String, String> headers, final String content, final HttpUtil.Method method, final HttpUtil.Callback callback) {
        this.urls = urls;
        String url = getNextUrl();
        if (null != url) {
            httpReqSync(url, headers, content, method, callback);
        }
    }

    private void httpReqSync(final String url, final Map<String, String> headers, final String content, final HttpUtil.Method method, final HttpUtil.Callback callback) {
        final Map<String, String> modHeader = new HashMap<>();

        if (null != headers) {
            for (String key : headers.keySet()) {
                modHeader.put(key, headers.get(key));
            }
        }

        String osVersion = DeviceInfoCache.getInstance().getVersionRelease();
        String model = DeviceInfoCache.getInstance().getProductModel();
        String brand = DeviceInfoCache.getInstance().getProductBrand();
        String op = DeviceInfoCache.getInstance().getSimOperator(CtxUtil.getAppContext());
        String netType = DeviceInfoCache.getInstance().getNetworkState(CtxUtil.getAppContext());
        String gameId = PropertiesUtil.getPropertyValue("kGameId");
        String gameVersion = QCConfigManager.getGameSettingsInst().getGameVersion();
        String androidId = DeviceInfoCache.getInstance().getAndroidId(CtxUtil.getAppContext());
        String imei = DeviceInfoCache.getInstance().getImei(CtxUtil.getAppContext());
        String oaid = DeviceInfoCache.getInstance().getOaid();
        String sign = CryptoUtil.getPackageJksFpMd5(CtxUtil.getAppContext());
        String gamePackegName = CtxUtil.getAppPackageName();

        modHeader.put("X-Env-Mode", CtxUtil.isDebuggable(CtxUtil.getAppContext()) ? "debug" : "release");
        if (gameId != null) modHeader.put("X-Game-Id", gameId);
        if (gameVersion != null) modHeader.put("X-Game-Version", gameVersion);
        if (gamePackegName != null) modHeader.put("X-Game-Package", gamePackegName);
        if (sign != null) modHeader.put("X-Game-Sign", sign);
        modHeader.put("X-Sdk-Version", SdkConst.SDK_VERSION_NAME);
        modHeader.put("X-Device-Os", "android " + osVersion);
        if (imei != null) modHeader.put("X-Device-Imei", imei);
        if (oaid != null) modHeader.put("X-Device-Oaid", oaid);
        if (androidId != null) modHeader.put("X-Device-AndroidId", androidId);
        if (!TextUtils.isEmpty(model))
            modHeader.put("X-Device-Terminal", Base64Util.stringToBase64(model));
        if (!TextUtils.isEmpty(brand))
            modHeader.put("X-Device-Brand", Base64Util.stringToBase64(brand));
        if (!TextUtils.isEmpty(op))
            modHeader.put("X-Net-Operators", Base64Util.stringToBase64(op));
        if (!TextUtils.isEmpty(netType))
            modHeader.put("X-Net-Type", netType);
        Log.d("HttpWrapper", "HttpUtil modHeader:" + modHeader.toString());

        HttpUtil.sendHttpReqSync(url, modHeader, content, method, QCSdkToolkit.HttpEncFunc, null, new HttpUtil.Callback() {

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(int httpCode, String errMsg, Exception e) {
                // Unlike httpReq, failures here are logged but not passed to HttpRequestDelegate.
                Log.e("HttpWrapper", "HttpUtil url:  " + url + " ， onError: httpCode " + httpCode + "，errMsg:  " + errMsg + "Exception:  " + e.getMessage());
                if (null != failCb) {
                    failCb.onFail(url, httpCode, e);
                }
                String url = getNextUrl();
                if (null != url) {
                    // Later attempts go through httpReq, so they use HttpUtil.sendHttpRequest.
                    httpReq(url, modHeader, content, method, callback);
                } else {
                    callback.onError(httpCode, errMsg, e);
                }
            }
        });
    }
}
