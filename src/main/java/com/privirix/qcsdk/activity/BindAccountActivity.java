/*
 * Lets a guest user enter a phone-style account and a password, then dispatches a GuestBind task
 * with them. The account may be prefilled from the "acct" intent extra. One shared TextWatcher
 * keeps the submit button enabled only while both fields are non-empty. Submitting re-checks both
 * values against format rules, builds TaskBindAccount parameters and picks the task's destination
 * from the current account. The forgot-password button opens ChgPwdBindActivity.
 */
package com.privirix.qcsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskBindAccount;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

/**
 * 用于游客绑定账号
 * 流程：
 * 1. 输入手机号码和密码
 * 2. 发起绑定
 */
public class BindAccountActivity extends QCBaseActivity
{
    private static final String TAG = BindAccountActivity.class.getSimpleName();

    private EditText mInputAccount = null;
    private EditText mInputPwd = null;
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_bind_login);

        findViews();

        ActivityUtil.addActivity(this);

        Intent intent = getIntent();
        String acct = intent.getStringExtra("acct");
        // A missing extra is null, and TextUtils.isEmpty treats that like an empty string, so the
        // field stays blank.
        if (!TextUtils.isEmpty(acct))
        {
            mInputAccount.setText(acct);
        }

        // Runs after the prefill. The watchers are not attached yet when setText runs, but the
        // final updateSubmitButton call in doLayout picks up the prefilled account.
        doLayout();
    }

    private void findViews()
    {
        mInputAccount = (EditText)findViewById(R.id.input_account);
        mInputPwd = (EditText)findViewById(R.id.input_password);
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
            public void afterTextChanged(Editable editable)
            {
                updateSubmitButton();
            }
        };

        mInputAccount.addTextChangedListener(watcher);
        mInputPwd.addTextChangedListener(watcher);

        updateSubmitButton();
    }

    private void updateSubmitButton()
    {
        // Only emptiness is checked here; for example, account "138" with an empty password keeps
        // the button disabled. Format rules wait until submit.
        boolean enableSubmit = !TextUtils.isEmpty(mInputAccount.getText()) && !TextUtils.isEmpty(mInputPwd.getText());
        btnSubmit.setEnabled(enableSubmit);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        ActivityUtil.removeActivity(this);
    }

    public void onClickForgetPasswordBtn(View view)
    {
        Intent intent = new Intent(this, ChgPwdBindActivity.class);
        ActivityUtil.startBaseActivity(this, intent, 0);
    }

    public void onClickSubmitButton(View view)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // The keyboard is hidden before any validation, so it closes even when submission
            // stops on a toast.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String account = mInputAccount.getText().toString();
        String password = mInputPwd.getText().toString();

        if (TextUtils.isEmpty(account))
        {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        }
        if (TextUtils.isEmpty(password))
        {
            CtxUtil.showToast(R.string.qc_err_hint_input_pwd);
            return;
        }

        // Trimming happens after the empty check. An all-space account passes that check, becomes
        // empty here and then fails the format match below. The password is never trimmed.
        account = account.trim();
        // Requires an optional leading plus followed by one or more digits: "+8613800000000"
        // passes, while "138 0000" or "abc" fails.
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account))
        {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }
        // Requires 6 to 20 characters drawn from ASCII letters, digits and the listed symbols.
        // "abc12" is too short, and a space anywhere fails.
        if (!Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", password))
        {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal);
            return;
        }

        TaskBindAccount.TaskParams taskParams = new TaskBindAccount.TaskParams();
        taskParams.account = account;
        taskParams.password = password;
        // The destination is the current account's source function, falling back to GuestBind
        // itself when that is None.
        QCTask.Func dstFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
        if (dstFunc != QCTask.Func.None)
        {
            // 发起绑定
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.GuestBind, taskParams, dstFunc);
        }
        else
        {
            // 发起绑定
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.GuestBind, taskParams, QCTask.Func.GuestBind);
        }
    }
}
