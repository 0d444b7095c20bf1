/*
 * Shows the account registration form and, in bind mode, reuses it to attach a phone account and
 * password to the current account. onCreate reads the "mode" extra. doLayout binds the four
 * inputs, the code button and the protocol checkbox, and keeps submit enabled only while every
 * input has text. The code button, and in bind mode a prefilled account, call requestSecurityCode,
 * and a non-null reply starts a countdown on the button. onClickSubmitButton checks the checkbox
 * and each field's format, then hands the values to MsgDispatcher as a RegisterAcct task whose
 * source function depends on the mode.
 */
package com.privirix.qcsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskRegisterAccount;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends QCBaseActivity
{
    private static final String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Values read from the "mode" intent extra. Only ModeBind is ever tested, so any other value
     * follows the normal-registration paths.
     */
    public static final int ModeNormal = 1;
    public static final int ModeBind   = 2;

    /**
     * Set once in onCreate and read by doLayout and onClickSubmitButton. It selects the title and
     * button texts and the source function sent with the register task.
     */
    private int mMode = ModeNormal;

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;
    /**
     * Created with the activity, so doLayout only has to point mButton at the current button view;
     * the same object keeps being used after a layout reload.
     */
    private CountdownButton btnReqCode = new CountdownButton();
    private CheckBox checkboxProtocol = null;
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_register);

        // Registers the activity with ActivityUtil; onDestroy removes it again, so the two calls
        // stay paired.
        ActivityUtil.addActivity(this);

        Intent intent = getIntent();
        mMode = intent.getIntExtra("mode", ModeNormal);

        // Views must be bound before the prefill below, which writes into inputAccount.
        doLayout();

        // 设置预输入的手机号
        if (mMode == ModeBind) {
            String phoneNum = intent.getStringExtra("acct");
            if (phoneNum != null) {
                inputAccount.setText(phoneNum);
                // A code is requested at once only if the prefilled value is an optional leading
                // plus followed by digits. For example, "+123456" triggers a request, while
                // "123-456" only fills the field.
                if (Pattern.matches("^\\+{0,1}[0-9]+$", phoneNum)) {
                    requestSecurityCode(phoneNum);
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // 屏幕变化则恢复界面
        String account = inputAccount.getText().toString();
        String securityCode = inputSecurityCode.getText().toString();
        String password = inputPassword.getText().toString();
        String passwordVerify = inputPasswordVerify.getText().toString();

        // Text is read before setContentView because the new layout creates fresh EditText views
        // and doLayout repoints the fields at them; reading afterwards would return the new, empty
        // views' text.
        setContentView(R.layout.qc_activity_register);
        doLayout();
        // setText on the new views fires the watcher attached in doLayout, so the submit state is
        // recomputed from the restored values.
        inputAccount.setText(account);
        inputSecurityCode.setText(securityCode);
        inputPassword.setText(password);
        inputPasswordVerify.setText(passwordVerify);
    }

    /**
     * Rebinds every view field, so it must run after each setContentView. Each call attaches one
     * shared TextWatcher to the four inputs and then sets the initial submit state.
     */
    private void doLayout()
    {
        inputAccount = (EditText)findViewById(R.id.input_account);
        inputSecurityCode = (EditText)findViewById(R.id.input_security_code);
        inputPassword = (EditText)findViewById(R.id.input_password);
        inputPasswordVerify = (EditText)findViewById(R.id.input_password_verify);
        btnReqCode.mButton = (Button)findViewById(R.id.btn_request_security_code);
        btnSubmit = (Button)findViewById(R.id.btn_submit);
        checkboxProtocol = (CheckBox)findViewById(R.id.check_box_protocol);

        // Bind mode swaps the submit text and the title; normal mode keeps the layout's own texts.
        if (mMode == ModeBind) {
            btnSubmit.setText(R.string.qc_btn_bind_acct);

            TextView textViewTitle = (TextView)findViewById(R.id.title);
            textViewTitle.setText(R.string.qc_title_bind_select);
        }
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit in any of the four inputs recomputes whether submit is enabled.
                updateSubmitButton();
            }
        };

        inputAccount.addTextChangedListener(textWatcher);
        inputSecurityCode.addTextChangedListener(textWatcher);
        inputPassword.addTextChangedListener(textWatcher);
        inputPasswordVerify.addTextChangedListener(textWatcher);

        updateSubmitButton();
    }

    private void updateSubmitButton()
    {
        // Enabled only when all four inputs are non-empty. The protocol checkbox and the field
        // formats play no part here; they are checked again on submit.
        boolean enable = !TextUtils.isEmpty(inputAccount.getText()) &&
                !TextUtils.isEmpty(inputSecurityCode.getText()) &&
                !TextUtils.isEmpty(inputPassword.getText()) &&
                !TextUtils.isEmpty(inputPasswordVerify.getText());
        btnSubmit.setEnabled(enable);
    }

    /**
     * Handler for the code request button. An empty account shows one hint, a value that is not
     * optional-plus-then-digits shows the format hint, and only a valid value reaches
     * requestSecurityCode.
     */
    public void onClickRequestSecurityCodeButton(View view)
    {
        String account = inputAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        }

        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        // 请求验证码
        requestSecurityCode(account);
    }

    public void onClickProtocolButton(View view)
    {
        // Each protocol handler opens one fixed legal-document page with ACTION_VIEW.
        // startActivity throws ActivityNotFoundException when no installed app handles the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://legal.game-vendor.example/zh-cn/service_agreement.html"));
        startActivity(intent);
    }

    public void onClickProtocol2Button(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://legal.game-vendor.example/zh-cn/privacy_policy.html"));
        startActivity(intent);
    }

    public void onClickProtocol3Button(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.game-vendor.example/child_privacy_policy.html"));
        startActivity(intent);
    }
    public void onClickProtocol4Button(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://legal.game-vendor.example/zh-cn/share_policy.html"));
        startActivity(intent);
    }

    public void onClickCheckBox(View view)
    {
        // Flips the checkbox state here, then applies the same four-field rule as
        // updateSubmitButton, so the checkbox itself never changes whether submit is enabled.
        checkboxProtocol.setChecked(!checkboxProtocol.isChecked());
        boolean enable = !TextUtils.isEmpty(inputAccount.getText()) &&
                !TextUtils.isEmpty(inputSecurityCode.getText()) &&
                !TextUtils.isEmpty(inputPassword.getText()) &&
                !TextUtils.isEmpty(inputPasswordVerify.getText());
        btnSubmit.setEnabled(enable);
    }

    public void onClickSubmitButton(View view)
    {
        // 隐藏输入法
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the keyboard is hidden only when a manager is
        // available.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // 检查协议状态
        if (!checkboxProtocol.isChecked()) {
            CtxUtil.showToast(R.string.qc_accept_protocol);
            return;
        }

        String account = inputAccount.getText().toString();
        String password = inputPassword.getText().toString();
        String verify = inputPasswordVerify.getText().toString();
        String code = inputSecurityCode.getText().toString();

        // Checks run in the order account, password format, password match, code, and the first
        // failure shows its toast and stops. For example, account "+123", password and verify
        // "abc_12" and code "004213" pass every check.
        if (!TextUtils.isEmpty(account) && Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            // The password must be 6 to 20 characters, each a letter, a digit or one of _ / + ! @
            // # : { } | % ; ^ & * -. So "abc12" (5 chars) and "abc 123" (space) are rejected.
            if (!TextUtils.isEmpty(password) &&
                    Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", password)) {
                if (!password.equals(verify)) {
                    CtxUtil.showToast(R.string.qc_password_not_equal);
                    return;
                }
                // The code must be exactly six digits.
                if (TextUtils.isEmpty(code) || !Pattern.matches("^\\d{6}$", code)) {
                    CtxUtil.showToast(R.string.qc_err_hint_input_code);
                    return;
                }

                int nCode = 0;
                try {
                    // Leading zeros are lost here: "004213" is sent as 4213. Any parse failure
                    // shows the same hint as a malformed code.
                    nCode = Integer.valueOf(code);
                } catch (Exception e) {
                    CtxUtil.showToast(R.string.qc_err_hint_input_code);
                    return;
                }

                if (mMode == ModeBind) {
                    // 设置手机号和密码
                    TaskRegisterAccount.TaskParams params = new TaskRegisterAccount.TaskParams();
                    params.account = account;
                    params.password = password;
                    params.code = nCode;
                    // In bind mode the source function comes from the current account, and
                    // QCTask.Func.None is replaced by GuestBind.
                    QCTask.Func srcFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
                    if (srcFunc != QCTask.Func.None) {
                        MsgDispatcher.getInstance().doTask(
                                this,
                                QCTask.Func.RegisterAcct,
                                params,
                                srcFunc);
                    } else {
                        MsgDispatcher.getInstance().doTask(
                                this,
                                QCTask.Func.RegisterAcct,
                                params,
                                QCTask.Func.GuestBind);
                    }
                } else {
                    TaskRegisterAccount.TaskParams params = new TaskRegisterAccount.TaskParams();
                    params.account = account;
                    params.password = password;
                    params.code = nCode;
                    // Normal registration passes RegisterAcct both as the task and as its source
                    // function.
                    MsgDispatcher.getInstance().doTask(
                            this,
                            QCTask.Func.RegisterAcct,
                            params,
                            QCTask.Func.RegisterAcct);
                }
            } else {
                CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            }
        } else {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestSecurityCode(String account)
    {
        // Asks QCAccountManager for a code with purpose "register". A null reply leaves the button
        // usable, while any non-null reply starts the countdown.
        QCAccountManager.getInstance().requestSecurityCode(
                account,
                "register",
                new AsyncCallback<JSONObject>() {
                    @Override
                    public void execute(JSONObject jsonObject)
                    {
                        if (jsonObject != null) {
                            startCountDown();
                        }
                    }
                });
    }

    private void startCountDown()
    {
        // Disables the code button for SdkConst.REQUEST_CODE_INTERVAL, passing the request label
        // text along.
        btnReqCode.disable(getString(R.string.qc_request_security_code), SdkConst.REQUEST_CODE_INTERVAL);
    }
}
