/*
 * Feeds bad input into the bind screen and then the change-password screen, one rule at a time,
 * and checks each refusal by its toast. fill rewrites all four fields each time, so only the value
 * that changed decides the next message. The order also shows which check each button runs first.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;

import org.junit.Test;

/** Wrong input on the bind and password screens is refused with its message. */
public class InputRulesTest extends SdkTestBase {

    private static void fill(Activity s, String phone, String code, String pwd, String verify) {
        type(s, R.id.input_account, phone);
        type(s, R.id.input_security_code, code);
        type(s, R.id.input_password, pwd);
        type(s, R.id.input_password_verify, verify);
    }

    private static void expect(int message) {
        assertEquals(app().getString(message), latestToast());
    }

    @Test
    public void wrongInputIsRefused() throws Exception {
        server.createAccount(PHONE, PWD);
        startGame("{\"login_after_init\":false}");
        agree();
        QCPlatform.getInstance().bindAccount();
        RegisterBindActivity bind = nextScreen(RegisterBindActivity.class);
        fill(bind, "138-0000", "123456", PWD, PWD);
        tap(bind, R.id.btn_request_security_code);
        expect(R.string.qc_err_hint_acct_format_illegal);
        // Submit checks the protocol box before the account, so the bad phone is reported only
        // once the box is ticked.
        tap(bind, R.id.btn_submit);
        expect(R.string.qc_accept_protocol);
        bind.findViewById(R.id.check_box_protocol).performClick();
        tap(bind, R.id.btn_submit);
        expect(R.string.qc_err_hint_acct_format_illegal);
        // Only the verify field differs, which triggers the mismatch message.
        fill(bind, PHONE, "123456", PWD, "pass124");
        tap(bind, R.id.btn_submit);
        expect(R.string.qc_password_not_equal);
        // A five-digit code is refused before anything is sent.
        fill(bind, PHONE, "12345", PWD, PWD);
        tap(bind, R.id.btn_submit);
        expect(R.string.qc_err_hint_input_code);

        QCPlatform.getInstance().changePassword();
        ChangePasswordActivity chg = nextScreen(ChangePasswordActivity.class);
        fill(chg, "+86 138", "123456", "short", "short");
        tap(chg, R.id.btn_request_security_code);
        expect(R.string.qc_err_hint_phone_format_illegal);
        // The same "+86 138" gets the phone-format message from the code button but the
        // account-format message from submit.
        tap(chg, R.id.btn_submit);
        expect(R.string.qc_err_hint_acct_format_illegal);
        fill(chg, PHONE, "123456", "short", "short");
        tap(chg, R.id.btn_submit);
        expect(R.string.qc_err_hint_pwd_format_illegal);
        // None of the refused taps reached the server, so no code was sent.
        assertNull(server.lastSmsCode(PHONE));
        fill(chg, PHONE, "123456", "newpass9", "newpass9");   // no code was sent: the server refuses
        tap(chg, R.id.btn_submit);
        waitUntil("server refusal", () -> "验证码错误或已过期".equals(latestToast()));
        assertFalse(chg.isFinishing());
    }
}
