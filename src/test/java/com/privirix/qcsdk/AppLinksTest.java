/*
 * Exercises launchMiniProgram and openLiveRoom after a start without login and an agreed privacy
 * dialog, judging each call by the toast it shows and the intents it starts.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

/** launchMiniProgram(id, params) and openLiveRoom(roomId, subChannelId). */
public class AppLinksTest extends SdkTestBase {

    @Test
    public void miniProgramNeedsWeChat() throws Exception {
        startGame("{\"login_after_init\":false}");
        agree();
        QCPlatform.getInstance().launchMiniProgram("gh_0123456789ab", "pages/gift?from=game");
        // No WeChat package is installed here, so the call ends in a toast instead of an app
        // launch.
        waitUntil("toast", () -> "未安装微信，请安装后重试".equals(latestToast()));
    }

    @Test
    public void liveRoomOpensInTheInstalledApp() throws Exception {
        startGame("{\"login_after_init\":false}");
        agree();
        // Activities started during start-up are drained so getNextStartedActivity sees only
        // live-room intents.
        drainStarted();
        QCPlatform.getInstance().openLiveRoom("7000000000000000001", "douyin");
        // With the douyin package absent the call only toasts, before returning, and starts
        // nothing.
        assertEquals("未安装此应用", latestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        PackageInfo douyin = new PackageInfo();
        douyin.packageName = "com.ss.android.ugc.aweme";
        shadowOf(app().getPackageManager()).installPackage(douyin);
        QCPlatform.getInstance().openLiveRoom("7000000000000000001", "douyin");
        Intent room = nextIntent();
        assertEquals(Intent.ACTION_VIEW, room.getAction());
        assertEquals("com.ss.android.ugc.aweme.app.AppLinkHandler", room.getComponent().getClassName());
        // Once the package is installed, the room id goes straight into the deep link handed to
        // that app's handler component.
        assertEquals("snssdk1128://live?room_id=7000000000000000001", room.getDataString());

        // xigua, not running yet, is started first and gets the room a second later
        douyin.packageName = "com.ss.android.article.video";
        shadowOf(app().getPackageManager()).installPackage(douyin);
        QCPlatform.getInstance().openLiveRoom("42", "xigua");
        // The first intent carries a fixed room id rather than 42, and nothing else starts until
        // the main looper idles one second.
        assertEquals("snssdk32://xigua_live?room_id=7042458349883280132", nextIntent().getDataString());
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("snssdk32://xigua_live?room_id=42", nextIntent().getDataString());
    }
}
