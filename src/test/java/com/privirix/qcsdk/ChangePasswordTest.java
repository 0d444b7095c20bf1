/*
 * Changes an adult's password by SMS code from the change-password screen and checks the resend
 * button's countdown along the way. It then confirms the change logs the player out and that the
 * new password signs in.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.QCAccountDesc;

import org.junit.Test;

import java.time.Duration;

public class ChangePasswordTest extends SdkTestBase {

    @Test
    public void newPasswordBySmsThenLoggedOutAndNewPasswordWorks() throws Exception {
        pwdLoginAdult();
        QCPlatform.getInstance().changePassword();
        ChangePasswordActivity screen = nextScreen(ChangePasswordActivity.class);
        type(screen, R.id.input_account, PHONE);
        tap(screen, R.id.btn_request_security_code);
        waitUntil("sms", () -> server.lastSmsCode(PHONE) != null);
        View request = screen.findViewById(R.id.btn_request_security_code);
        // Right after the request the button turns disabled for the countdown.
        waitUntil("countdown", () -> !request.isEnabled());
        // After 59 seconds the button is still off, and after 61 it is back with its original
        // label, so the countdown ends between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(request.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.qc_request_security_code), text(screen, R.id.btn_request_security_code));
        assertTrue(request.isEnabled());
        type(screen, R.id.input_security_code, server.lastSmsCode(PHONE));
        type(screen, R.id.input_password, "newpass9");
        type(screen, R.id.input_password_verify, "newpass9");
        tap(screen, R.id.btn_submit);
        tapDialog(R.id.btn_confirm);   // "changed, log in again"
        waitUntil("logout", () -> game.logout.size() == 1);
        assertEquals(0, game.logout.get(0).getInt("result"));
        // Login type 0 is what the current account holds after the logout.
        assertEquals(0, QCAccountDesc.getCurrAcct().getLoginType());

        // A second login callback with result 0 shows the server now holds the new password.
        QCAccountManager.getInstance().pwdLogin(game, PHONE, "newpass9");
        waitUntil("login", () -> game.login.size() == 2);
        assertEquals(0, game.login.get(1).getInt("result"));
    }
}
