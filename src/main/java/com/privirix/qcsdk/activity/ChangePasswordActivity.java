/*
 * Collects a phone account, a six-digit security code and a new password entered twice, then
 * dispatches a ChangePassword task through MsgDispatcher. Requesting a code validates the phone
 * number and starts the button countdown only after a non-null reply. A shared TextWatcher enables
 * submit while all four fields are non-empty. Submit validates account, password, confirmation and
 * code in that order, stopping at the first failure with a toast. A configuration change rebuilds
 * the layout while keeping typed text, and a result for SDKPubConst.RC_ReLogin logs out and
 * finishes every activity tracked by ActivityUtil.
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
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskChgPwd;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePasswordActivity extends QCBaseActivity
{
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;
    /**
     * Created once per activity and kept across layout rebuilds; findViews only swaps the Button
     * it drives.
     */
    private CountdownButton btnReqCode = new CountdownButton();
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_chg_pwd);

        findViews();

        doLayout();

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

        // Only this request code is handled, and the result code is not checked, so any return
        // from that request triggers the logout.
        if (requestCode == SDKPubConst.RC_ReLogin)
        {
            QCAccountManager.getInstance().logout(this, new AsyncCallback<JSONObject>()
            {
                @Override
                public void execute(JSONObject jsonObject)
                {
                    // Runs once logout calls back, whatever JSON it receives.
                    ActivityUtil.finishAllActivities();
                }
            });
        }
    }

    public void onClickRequestSecurityCodeButton(View view)
    {
        String account = inputAccount.getText().toString();
        if (TextUtils.isEmpty(account))
        {
            CtxUtil.showToast(R.string.qc_err_hint_input_phone);
            return;
        }
        // The account is not trimmed here, so " 138" fails. This is the same plus-then-digits rule
        // as submit.
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account))
        {
            CtxUtil.showToast(R.string.qc_err_hint_phone_format_illegal);
            return;
        }

        QCAccountManager.getInstance().requestSecurityCode(account, "password", new AsyncCallback<JSONObject>()
        {
            @Override
            public void execute(JSONObject jsonObject)
            {
                // A null reply leaves the button usable so the user can ask again; the countdown
                // starts only on a non-null one.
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

        // The text must be read before setContentView, because that call replaces the EditTexts
        // and their contents.
        String account = inputAccount.getText().toString();
        String security_code = inputSecurityCode.getText().toString();
        String password = inputPassword.getText().toString();
        String password_verify = inputPasswordVerify.getText().toString();

        setContentView(R.layout.qc_activity_chg_pwd);
        findViews();

        // Restored before doLayout, so the new watchers are not yet attached; doLayout's closing
        // updateSubmitButton then sets the button from the restored text.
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
        // Points the kept CountdownButton at the newly inflated button.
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
        boolean enableSubmit = !TextUtils.isEmpty(inputAccount.getText()) && !TextUtils.isEmpty(inputSecurityCode.getText())
                && !TextUtils.isEmpty(inputPassword.getText()) && !TextUtils.isEmpty(inputPasswordVerify.getText());
        btnSubmit.setEnabled(enableSubmit);
    }

    public void onClickSubmitButton(View view)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String account = inputAccount.getText().toString();
        String security_code = inputSecurityCode.getText().toString();
        String password = inputPassword.getText().toString();
        String password_verify = inputPasswordVerify.getText().toString();

        // Checks run in a fixed order and the first failure wins. A valid account with password
        // "abc" gets the password toast even if the code is empty.
        if (TextUtils.isEmpty(account) || !Pattern.matches("^\\+{0,1}[0-9]+$", account))
        {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        if (TextUtils.isEmpty(password) || !Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", password))
        {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            return;
        }

        // Compared exactly, with no trimming, so a trailing space in only one field fails.
        if (!password.equals(password_verify))
        {
            CtxUtil.showToast(R.string.qc_password_not_equal);
            return;
        }

        // Java's \d matches only ASCII digits here, so exactly six characters from 0-9 are
        // required.
        if (TextUtils.isEmpty(security_code) || !Pattern.matches("^\\d{6}$", security_code))
        {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        int code;
        try
        {
            // Six digits are at most 999999 and fit an int. Leading zeros are dropped, so "012345"
            // becomes 12345.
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
        // The destination is ChangePassword itself, unlike ChgPwdBindActivity, which routes by the
        // current account.
        MsgDispatcher.getInstance().doTask(this, QCTask.Func.ChangePassword, taskParams, QCTask.Func.ChangePassword);
    }

    private void startCountDown()
    {
        // Reached only from a non-null security-code reply.
        btnReqCode.disable(getString(R.string.qc_request_security_code), SdkConst.REQUEST_CODE_INTERVAL);
    }
}
