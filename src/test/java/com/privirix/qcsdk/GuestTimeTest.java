/*
 * Runs a guest session on the main looper's virtual clock from 180 seconds down to zero, checking
 * the reminder notification on the way. Time-out forces the bind screen, whose only exit,
 * declining, logs out and reports the bind as failed.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;

import org.junit.Test;

import java.time.Duration;

public class GuestTimeTest extends SdkTestBase {

    @Test
    public void guestTimerRemindsThenForcesBind() throws Exception {
        loginGuest("{\"guest_mode\":2,\"guest_threshold\":180,\"guest_alert_threshold\":60}");
        QCPlatform sdk = QCPlatform.getInstance();
        assertEquals(180, sdk.getGuestTimeLeft());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));   // two 30 s ticks
        // Two ticks take 60 seconds off, 180 - 60 = 120, and the reminder text gives that as 2分钟.
        assertEquals(120, sdk.getGuestTimeLeft());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(nm).getNotification(SDKPubConst.ID_GuestNotification);
        assertEquals(app().getString(R.string.qc_title_guest_hint), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT).contains("2分钟"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // The remaining 120 seconds run out and force the bind screen with forceBind set.
        assertEquals(0, sdk.getGuestTimeLeft());
        RegisterBindActivity bind = nextScreen(RegisterBindActivity.class);
        assertTrue(bind.getIntent().getBooleanExtra("forceBind", false));
        tap(bind, R.id.btnBack);   // can't leave: a dialog offers binding or logging out
        assertFalse(bind.isFinishing());
        tapDialog(R.id.btn_disagree);
        waitUntil("logout", () -> game.logout.size() == 1);
        // Declining the dialog yields both a logout and a bind callback with result -1.
        assertEquals(-1, game.bind.get(0).getInt("result"));
    }
}
