/*
 * Walks a guest in guest mode 2 through each binding route by typing into and tapping the real
 * screens, with SMS codes read back from the server the test drives. openBind proves a guest
 * session exists before asking to bind. bound checks the single bind callback and that the guest
 * timer is gone, and returns the bound account's message for further checks.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privirix.qcsdk.activity.BindAccountActivity;
import com.privirix.qcsdk.activity.ChgPwdBindActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;

import org.json.JSONObject;
import org.junit.Test;

/** A guest binds a phone: new account, existing account, existing account with a reset password. */
public class BindTest extends SdkTestBase {

    private RegisterBindActivity openBind() throws Exception {
        loginGuest("{\"guest_mode\":2}");
        // A positive guest time left shows the login really produced a guest.
        assertTrue(QCPlatform.getInstance().getGuestTimeLeft() > 0);
        QCPlatform.getInstance().bindAccount();
        return nextScreen(RegisterBindActivity.class);
    }

    /** The guest is told of the bind (result 0) and no longer counts as a guest. */
    private JSONObject bound() throws Exception {
        waitUntil("bind", () -> game.bind.size() == 1);
        assertEquals(0, game.bind.get(0).getInt("result"));
        // A bound account has no guest time left, so this reads 0 rather than a countdown value.
        assertEquals(0, QCPlatform.getInstance().getGuestTimeLeft());
        return game.bind.get(0).getJSONObject("message");
    }

    @Test
    public void guestRegistersAndBindsNewPhone() throws Exception {
        RegisterBindActivity screen = openBind();
        type(screen, R.id.input_account, PHONE);
        tap(screen, R.id.btn_request_security_code);
        waitUntil("sms", () -> server.lastSmsCode(PHONE) != null);
        // The code is taken from the server, so this step passes only if the request really
        // reached it.
        type(screen, R.id.input_security_code, server.lastSmsCode(PHONE));
        type(screen, R.id.input_password, PWD);
        type(screen, R.id.input_password_verify, PWD);
        screen.findViewById(R.id.check_box_protocol).performClick();
        tap(screen, R.id.btn_submit);
        // the guest itself became the phone account: same user id
        assertEquals(game.login.get(0).getJSONObject("message").getString("user_id"), bound().getString("user_id"));
    }

    @Test
    public void existingPhoneBindsThroughBindAccountScreen() throws Exception {
        // The phone already has an account, so the code request raises the already-registered
        // dialog.
        server.createAccount(PHONE, PWD);
        RegisterBindActivity screen = openBind();
        type(screen, R.id.input_account, PHONE);
        tap(screen, R.id.btn_request_security_code);
        tapDialog(R.id.btn_confirm);   // "already registered": bind that account
        BindAccountActivity bind = nextScreen(BindAccountActivity.class);
        // The bind screen opens with the phone carried over from the register screen.
        assertEquals(PHONE, text(bind, R.id.input_account));
        type(bind, R.id.input_password, PWD);
        tap(bind, R.id.btn_submit);
        bound();
    }

    @Test
    public void forgottenPasswordIsResetThenBound() throws Exception {
        server.createAccount(PHONE, "oldpass1");
        RegisterBindActivity screen = openBind();
        // Here the route starts from the have-an-account link, not from a code request.
        tapText(screen, app().getString(R.string.qc_already_have_account));
        BindAccountActivity bind = nextScreen(BindAccountActivity.class);
        tapText(bind, app().getString(R.string.qc_forget_password));
        ChgPwdBindActivity reset = nextScreen(ChgPwdBindActivity.class);
        type(reset, R.id.input_account, PHONE);
        tap(reset, R.id.btn_request_security_code);
        waitUntil("sms", () -> server.lastSmsCode(PHONE) != null);
        type(reset, R.id.input_security_code, server.lastSmsCode(PHONE));
        type(reset, R.id.input_password, PWD);
        type(reset, R.id.input_password_verify, PWD);
        tap(reset, R.id.btn_submit);
        // No confirm dialog is tapped after the reset; submitting the new password alone completes
        // the bind.
        bound();
    }
}
