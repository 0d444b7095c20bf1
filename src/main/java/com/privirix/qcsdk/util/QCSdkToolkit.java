/*
 * Most helpers read CtxUtil's app context. Without a context, getChannelMark and getManifestData
 * return null, requestHeaders leaves out X-Channel-Mark, and getBundleVersion returns "". The
 * tasks build their request headers with requestHeaders and log HTTP failures through
 * printHttpError into QCLog. logBugly sends its own report through the same HttpWrapper path, with
 * no Authorization header.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.SdkConst;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Small SDK-wide helpers: manifest values, request parameters and headers, error logging,
 * toasts and opening links.
 */
public class QCSdkToolkit {
    private static final String TAG = "QCSdkToolkit";

    /**
     * Body codec handed to HttpUtil. ENCRYPT_KEY is a placeholder, so bodies travel as plain JSON
     * and the text passes through unchanged.
     */
    public static final HttpUtil.EncFunc HttpEncFunc = new HttpUtil.EncFunc() {
        @Override
        public String encode(String s) {
            return s;
        }

        @Override
        public String decode(String s) {
            return s;
        }
    };

    /**
     * Any lookup failure, such as a missing package or a null metaData bundle, returns null
     * instead of throwing.
     */
    private static String getMetaData(Context context, String key) {
        if (context == null) return null;
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = meta == null ? null : meta.get(key);
            // Meta-data values that are not strings are turned into text; for example, an integer
            // 123 becomes "123".
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The application meta-data "QCChannelMark", or null. */
    public static String getChannelMark(Context context) {
        return getMetaData(context, "QCChannelMark");
    }

    /** An application meta-data value of the app, as a string, or null. */
    public static String getManifestData(String key) {
        return getMetaData(CtxUtil.getAppContext(), key);
    }

    /**
     * The same device id that requestHeaders sends as X-Device-Id.
     */
    public static String getDispatchId() {
        return DeviceInfo.getInstance().getDevId();
    }

    /** URL-encoded key=value pairs joined by '&'; a null value is sent empty. */
    public static String generateUrlParams(HashMap<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                Object value = entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void printHttpError(String tag, int code, String msg, Exception e) {
        // The exception text is only added when e is not null.
        QCLog.e(tag, "http error, code: " + code + ", msg: " + msg + (e == null ? "" : ", exception: " + e));
    }

    public static void showMessage(String msg) {
        CtxUtil.showToast(msg);
    }

    /** Opens url in a viewer app; nothing happens without an activity or a viewer. */
    public static void openUrl(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            QCLog.e(TAG, "no app to open " + url);
        }
    }

    public static String getSDKVersion() {
        return SdkConst.SDK_VERSION_NAME;
    }

    /** The app's versionName, or "" when it cannot be read. */
    public static String getBundleVersion() {
        Context ctx = CtxUtil.getAppContext();
        try {
            // A manifest without versionName gives null, which is turned into "".
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    /** Reports a message to the SDK's log service; the reply is ignored. */
    public static void logBugly(String level, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("level", level);
            json.put("message", msg);
            String gameId = PropertiesUtil.getPropertyValue("kGameId");
            try {
                json.put("game_id", Integer.parseInt(gameId));
            } catch (NumberFormatException e) {
                json.put("game_id", gameId);
            }
            json.put("os", "android");
            json.put("sdk_version", SdkConst.SDK_VERSION_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new HttpWrapper().sendHttpReq(new String[]{SdkConst.URL_LOGBUGLY}, requestHeaders(null), json.toString(),
                HttpUtil.Method.POST, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(int code, String errMsg, Exception e) {
                        printHttpError(TAG, code, errMsg, e);
                    }
                });
    }

    /**
     * The usual SDK headers, plus Authorization when auth is not null.
     */
    public static HashMap<String, String> requestHeaders(String auth) {
        // A new map is built on each call, so callers can add headers without changing anyone
        // else's.
        HashMap<String, String> header = new HashMap<>();
        if (auth != null) {
            header.put("Authorization", auth);
        }
        String devId = DeviceInfo.getInstance().getDevId();
        // A null device id or an empty channel mark leaves that header out.
        if (devId != null) {
            header.put("X-Device-Id", devId);
        }
        String channelMark = getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            header.put("X-Channel-Mark", channelMark);
        }
        return header;
    }
}
