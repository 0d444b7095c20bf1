/*
 * Resets a password using a phone account and six-digit security code; the screen is opened from
 * the bind screen's forgot-password button. It then dispatches a ChangePassword task whose
 * destination depends on the current account. Layout, validation, code request and countdown
 * follow the same steps as ChangePasswordActivity. One TextWatcher keeps submit enabled while all
 * four fields hold text, and submit stops at the first failing check with a toast. A configuration
 * change re-inflates the bind layout and carries typed text across. A result for
 * SDKPubConst.RC_ReLogin logs out, then finishes every activity tracked by ActivityUtil.
 */
package com.privirix.qcsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskChgPwd;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChgPwdBindActivity extends QCBaseActivity
{
    private static final String TAG = ChgPwdBindActivity.class.getSimpleName();

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;
    /**
     * Lives as long as the activity; each findViews call rebinds it to the current layout's
     * request button.
     */
    private CountdownButton btnReqCode = new CountdownButton();
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_chg_pwd_bind);

        findViews();

        doLayout();

        // Registered last; onDestroy removes it from ActivityUtil again.
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        ActivityUtil.removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes fall through untouched, and resultCode is ignored for this one.
        if (requestCode == SDKPubConst.RC_ReLogin)
        {
            QCAccountManager.getInstance().logout(this, new AsyncCallback<JSONObject>()
            {
                @Override
                public void execute(JSONObject jsonObject)
                {
                    // Called from the logout callback, so tracked activities close only after
                    // logout reports back, with or without JSON.
                    ActivityUtil.finishAllActivities();
                }
            });
        }
    }

    public void onClickRequestSecurityCodeButton(View view)
    {
        String account = inputAccount.getText().toString();
        // A missing account and a malformed account get different toasts here, while submit uses a
        // single toast for both.
        if (TextUtils.isEmpty(account))
        {
            CtxUtil.showToast(R.string.qc_err_hint_input_phone);
            return;
        }
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account))
        {
            CtxUtil.showToast(R.string.qc_err_hint_phone_format_illegal);
            return;
        }

        // The reply arrives in the callback, and only a non-null one starts the countdown.
        QCAccountManager.getInstance().requestSecurityCode(account, "password", new AsyncCallback<JSONObject>()
        {
            @Override
            public void execute(JSONObject jsonObject)
            {
                if (jsonObject != null)
                {
                    startCountDown();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Saved first because setContentView below throws away these EditTexts along with what the
        // user typed.
        String account = inputAccount.getText().toString();
        String security_code = inputSecurityCode.getText().toString();
        String password = inputPassword.getText().toString();
        String password_verify = inputPasswordVerify.getText().toString();

        setContentView(R.layout.qc_activity_chg_pwd_bind);
        findViews();

        // setText runs while no watcher is attached; doLayout then attaches fresh ones and
        // recomputes the button state.
        inputAccount.setText(account);
        inputSecurityCode.setText(security_code);
        inputPassword.setText(password);
        inputPasswordVerify.setText(password_verify);

        doLayout();
    }

    private void findViews()
    {
        inputAccount = (EditText)findViewById(R.id.input_account);
        inputSecurityCode = (EditText)findViewById(R.id.input_security_code);
        inputPassword = (EditText)findViewById(R.id.input_password);
        inputPasswordVerify = (EditText)findViewById(R.id.input_password_verify);
        // Rebinds the shared CountdownButton to the freshly inflated button.
        btnReqCode.mButton = (Button)findViewById(R.id.btn_request_security_code);
        btnSubmit = (Button)findViewById(R.id.btn_submit);
    }

    private void doLayout()
    {
        TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateSubmitButton();
            }
        };

        inputAccount.addTextChangedListener(watcher);
        inputSecurityCode.addTextChangedListener(watcher);
        inputPassword.addTextChangedListener(watcher);
        inputPasswordVerify.addTextChangedListener(watcher);

        updateSubmitButton();
    }

    private void updateSubmitButton()
    {
        // Only checks that each field has text; for example, three filled fields and an empty
        // confirmation keep submit disabled.
        boolean enableSubmit = !TextUtils.isEmpty(inputAccount.getText()) && !TextUtils.isEmpty(inputSecurityCode.getText())
                && !TextUtils.isEmpty(inputPassword.getText()) && !TextUtils.isEmpty(inputPasswordVerify.getText());
        btnSubmit.setEnabled(enableSubmit);
    }

    public void onClickSubmitButton(View view)
    {
        // Hides the keyboard before any check, so it closes whether or not the submit goes
        // through.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String account = inputAccount.getText().toString();
        String security_code = inputSecurityCode.getText().toString();
        String password = inputPassword.getText().toString();
        String password_verify = inputPasswordVerify.getText().toString();

        // "+8613800000000" passes; an empty field, spaces or dashes fail.
        if (TextUtils.isEmpty(account) || !Pattern.matches("^\\+{0,1}[0-9]+$", account))
        {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        // Requires length 6 to 20 from the allowed set, so "pass word1" fails on the space and a
        // 21-character password is rejected.
        if (TextUtils.isEmpty(password) || !Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", password))
        {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            return;
        }

        // Checked after the format rule, so a mismatch is reported only once the first password is
        // well formed.
        if (!password.equals(password_verify))
        {
            CtxUtil.showToast(R.string.qc_password_not_equal);
            return;
        }

        // Requires exactly six characters from 0-9, so "12345" or "1234567" fails.
        if (TextUtils.isEmpty(security_code) || !Pattern.matches("^\\d{6}$", security_code))
        {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        int code;
        try
        {
            // Cannot overflow given the regex, since 999999 fits an int; "000123" parses to 123.
            code = Integer.valueOf(security_code);
        } catch (Exception e)
        {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        TaskChgPwd.TaskParams taskParams = new TaskChgPwd.TaskParams();
        taskParams.account = account;
        taskParams.password = password;
        taskParams.code = code;
        // Dispatched as ChangePassword (TaskChgPwd chains to GuestBind itself). The destination is
        // the current account's source function when one is set, and GuestBind otherwise.
        QCTask.Func dstFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
        if (dstFunc != QCTask.Func.None)
        {
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.ChangePassword, taskParams, dstFunc);
        }
        else
        {
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.ChangePassword, taskParams, QCTask.Func.GuestBind);
        }

    }

    private void startCountDown()
    {
        // Only called from a non-null reply to a security-code request.
        btnReqCode.disable(getString(R.string.qc_request_security_code), SdkConst.REQUEST_CODE_INTERVAL);
    }
}
