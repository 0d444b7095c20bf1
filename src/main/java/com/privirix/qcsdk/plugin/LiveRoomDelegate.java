/*
 * Opens a live room inside another installed app by firing an ACTION_VIEW intent whose data is the
 * given URL. Every room method first calls isAppPackageInstalled, which shows a toast and stops
 * the call when the package is absent. Most calls aim the intent at an explicit Activity of that
 * package through getLiveIntent, while douyinLiveRoom1 lets the system resolve the URL.
 * toutiaoLiveRoom1, toutiaoLiveRoom2 and xiguaLiveRoom2 first send a fixed deep link when
 * AppManagerUtil reports the app as not running, then post the room intent after a delay.
 */
package com.privirix.qcsdk.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.privirix.qcsdk.util.AppManagerUtil;

/**
 * 直播间
 */
public class LiveRoomDelegate {

    private static final String TAG = "LiveRoomDelegate";

    /**
     * The instance keeps no state, so every caller shares the same object with nothing to reset.
     */
    public static LiveRoomDelegate getInstance() {
        if (_instance == null) {
            _instance = new LiveRoomDelegate();
        }
        return _instance;
    }

    private static LiveRoomDelegate _instance = null;

    /**
     * Implicit intent: the URL alone decides which Activity opens, so the system may pick an app
     * other than the checked package or show a chooser.
     */
    public void douyinLiveRoom1(Activity activity, String liveUrl) {
        String appPackageName = "com.ss.android.ugc.aweme";
        if (isAppPackageInstalled(activity, appPackageName)) {
            startLiveIntent(activity, liveUrl);
        }
    }

    /**
     * Same package check as douyinLiveRoom1, but the intent goes directly to the package's
     * AppLinkHandler component.
     */
    public void douyinLiveRoom2(Activity activity, String liveUrl) {
        String appPackageName = "com.ss.android.ugc.aweme";
        if (isAppPackageInstalled(activity, appPackageName)) {
            startLiveIntent(activity, "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.app.AppLinkHandler", liveUrl);
        }
    }

    public void toutiaoLiveRoom1(final Activity activity, final String roomUrl) {
        String appPackageName = "com.ss.android.article.news";
        if (isAppPackageInstalled(activity, appPackageName)) {
            // Example: if the app is not running the delay is 1000, so the startup deep link is
            // sent now and the room URL one second later. If it is running the delay is 0, yet the
            // room intent is still posted to the Handler instead of being started inline.
            boolean appRuning = AppManagerUtil.isAppRuning(activity, appPackageName);
            if (!appRuning) {
                //头条没运行，先启动
                String url = "snssdk141://xigua_live?room_id=7043815370616097549";
                startLiveIntent(activity, url);
            }

            long delay = appRuning ? 0 : 1000;
            // 未运行时延时1秒启动
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLiveIntent(activity, "com.ss.android.article.news", "com.bytedance.news.foundation.router.AppLinkActivity", roomUrl);
                }
            }, delay);
        }
    }

    //头条直播
    public void toutiaoLiveRoom2(final Activity activity, final String roomUrl) {
        String appPackageName = "com.ss.android.article.news";
        if (isAppPackageInstalled(activity, appPackageName)) {
            boolean appRuning = AppManagerUtil.isAppRuning(activity, appPackageName);
            // Unlike toutiaoLiveRoom1, the startup deep link here also goes to the explicit
            // AppLinkActivity component.
            if (!appRuning) {
                //头条没运行，先启动
                startLiveIntent(activity, "com.ss.android.article.news", "com.bytedance.news.foundation.router.AppLinkActivity", "snssdk141://xigua_live?room_id=7043815370616097549");
            }

            long delay = appRuning ? 0 : 1000;
            // 未运行时延时1秒启动
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLiveIntent(activity, "com.ss.android.article.news", "com.bytedance.news.foundation.router.AppLinkActivity", roomUrl);
                }
            }, delay);
        }
    }

    /**
     * No running check or delay: the room URL goes straight to the explicit component.
     */
    public void xiguaLiveRoom1(Activity activity, String liveUrl) {
        String appPackageName = "com.ss.android.article.video";
        if (isAppPackageInstalled(activity, appPackageName)) {
            startLiveIntent(activity, "com.ss.android.article.video", "com.ss.android.article.base.feature.link.AppLinkActivity", liveUrl);
        }
    }

    //西瓜直播
    public void xiguaLiveRoom2(final Activity activity, final String roomUrl) {
        String appPackageName = "com.ss.android.article.video";
        if (isAppPackageInstalled(activity, appPackageName)) {
            boolean appRuning = AppManagerUtil.isAppRuning(activity, appPackageName);
            if (!appRuning) {
                //西瓜没运行，先启动
                startLiveIntent(activity, "com.ss.android.article.video", "com.ss.android.article.base.feature.link.AppLinkActivity", "snssdk32://xigua_live?room_id=7042458349883280132");
            }

            long delay = appRuning ? 0 : 1000;
            // 未运行时延时1秒启动
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLiveIntent(activity, "com.ss.android.article.video", "com.ss.android.article.base.feature.link.AppLinkActivity", roomUrl);
                }
            }, delay);
        }
    }

    //B站直播
    public void biliLiveRoom(Activity activity, String liveUrl) {
        String appPackageName = "tv.danmaku.bili";
        if (isAppPackageInstalled(activity, appPackageName)) {
            startLiveIntent(activity, "tv.danmaku.bili", "tv.danmaku.bili.ui.intent.IntentHandlerActivity", liveUrl);
        }
    }

    private void startLiveIntent(Activity activity, String liveUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(liveUrl);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * getLiveIntent fixes the target component; if that Activity can't be resolved, startActivity
     * throws ActivityNotFoundException.
     */
    private void startLiveIntent(Activity activity, String appPackageName, String appLink, String liveUrl) {
        Intent intent = getLiveIntent(activity, appPackageName, appLink);
        Uri uri = Uri.parse(liveUrl);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    private Intent getLiveIntent(Activity activity, String appPackageName, String appLink) {
        Intent liveIntent = new Intent();
        liveIntent.setAction(Intent.ACTION_VIEW);
        ComponentName componentName = new ComponentName(appPackageName, appLink);
        liveIntent.setComponent(componentName);
        return liveIntent;
    }

    /**
     * The missing-package toast is shown here, so callers only need to skip their work when this
     * returns false.
     */
    private boolean isAppPackageInstalled(Activity activity, String appPackageName) {
        boolean isInstalled = AppManagerUtil.isAppPackageInstalled(activity, appPackageName);
        if (!isInstalled) {
            Toast.makeText(activity, "未安装此应用", Toast.LENGTH_SHORT).show();
        }
        return isInstalled;
    }
}
