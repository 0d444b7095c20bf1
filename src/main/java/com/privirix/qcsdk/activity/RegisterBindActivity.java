/*
 * Shows the phone registration form used to bind the current account, after first checking that
 * the phone number is not already registered. doLayout sets the layout, binds the views and keeps
 * submit enabled only while all four inputs have text; it runs again on every configuration
 * change. The code button first asks an account-exists endpoint, using the current account's
 * authorization. An existing number leads to a dialog offering BindAccountActivity, while a new
 * one gets a code, and a non-null reply starts the countdown. Submit validates the form and hands
 * a RegisterAcct task to MsgDispatcher; the back button may show a dialog offering binding or
 * logout instead of closing.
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

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskRegisterAccount;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterBindActivity extends QCBaseActivity
{
    private static final String TAG = RegisterBindActivity.class.getSimpleName();

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;
    /**
     * Created with the activity; doLayout repoints its mButton at the button of each newly set
     * layout.
     */
    private CountdownButton btnReqCode = new CountdownButton();
    private CheckBox checkboxProtocol = null;
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // doLayout calls setContentView itself, so onCreate does not set the layout separately.
        doLayout();

        // Registered with ActivityUtil here and removed in onDestroy.
        ActivityUtil.addActivity(this);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // 切换UI时，重新布局
        doLayout();
    }

    private void doLayout()
    {
        // Setting the layout inside doLayout lets onConfigurationChanged reload it with one call.
        // Every view field and the watcher are then bound to the new views.
        setContentView(R.layout.qc_activity_register_bind);

        inputAccount = (EditText)findViewById(R.id.input_account);
        inputSecurityCode = (EditText)findViewById(R.id.input_security_code);
        inputPassword = (EditText)findViewById(R.id.input_password);
        inputPasswordVerify = (EditText)findViewById(R.id.input_password_verify);
        btnReqCode.mButton = (Button)findViewById(R.id.btn_request_security_code);
        btnSubmit = (Button)findViewById(R.id.btn_submit);
        checkboxProtocol = (CheckBox)findViewById(R.id.check_box_protocol);



        // One watcher is shared by all four inputs, and every edit reruns updateSubmitButton.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        };

        inputAccount.addTextChangedListener(textWatcher);
        inputSecurityCode.addTextChangedListener(textWatcher);
        inputPassword.addTextChangedListener(textWatcher) ;
        inputPasswordVerify.addTextChangedListener(textWatcher);

        updateSubmitButton();
    }

    private void updateSubmitButton()
    {
        // Enabled only when all four inputs are non-empty. The checkbox and the field formats are
        // checked on submit, not here.
        boolean enable = !TextUtils.isEmpty(inputAccount.getText()) &&
                !TextUtils.isEmpty(inputSecurityCode.getText()) &&
                !TextUtils.isEmpty(inputPassword.getText()) &&
                !TextUtils.isEmpty(inputPasswordVerify.getText());
        btnSubmit.setEnabled(enable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onClickBackButton(View view)
    {
        // 如果配置为强制绑定，则dialog提示
        long gameSettingsThreshold = QCConfigManager.getGameSettingsInst().getGuestThreshold();
        long srvThreshold = QCConfigManager.getInstance().getServerConfigs().getGuestThreshold();
        // The effective threshold is the smaller of the game-settings and server guest thresholds;
        // for example, 3600 and 1800 give 1800.
        long threshold = gameSettingsThreshold < srvThreshold ? gameSettingsThreshold : srvThreshold;

        QCConfigManager configManager = QCConfigManager.getInstance();

        // The dialog is shown if the caller set the forceBind extra, or if the server config
        // forces phone binding and the guest time has reached the threshold. Otherwise the
        // activity just finishes.
        boolean forceBind = getIntent().getBooleanExtra("forceBind", false);
        if ((configManager.getServerConfigs().getForceBindPhone() && QCLoginDelegate.getGuestTime() >= threshold)
                || forceBind) {
            // The positive button is given no action. The negative one reports FuncBindAccount as
            // cancelled with an empty JSON object, logs out through QCPlatformEx and finishes this
            // activity.
            QCAlertDialog.create(this, getString(R.string.qc_phone_bind_warning_title), getString(R.string.qc_phone_bind_warning))
                    .setPositiveBtn(getString(R.string.qc_goto_phone_binding), null)
                    .setNegativeBtn(getString(R.string.qc_btn_logout), new Runnable() {
                        @Override
                        public void run() {
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultCancelled, "{}");
                            QCPlatformEx.getInstance().logout(RegisterBindActivity.this);
                            ActivityUtil.finishBaseActivity(RegisterBindActivity.this);
                        }
                    }).show();
            // Returning here keeps the activity open behind the dialog.
            return;
        }
        ActivityUtil.finishBaseActivity(this);
    }

    public void onClickAlreadyHaveAccount(View view)
    {
        // Opens BindAccountActivity through ActivityUtil with request code 0 and no account extra,
        // unlike the already-exists dialog below, which passes "acct".
        Intent intent = new Intent(this, BindAccountActivity.class);
        ActivityUtil.startBaseActivity(this, intent, 0);
    }

    public void onClickRequestSecurityCodeBindButton(View view)
    {
        // Declared final so the anonymous callbacks below can read the typed number.
        final String account = inputAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        }

        // Same account rule as on submit: an optional leading plus, then one or more digits.
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal, true);
            return;
        }

        // 先检查手机号是否存在
        HashMap<String, String> headers = new HashMap<>();
        // Authorization comes from the current account. The channel mark header is added only when
        // non-empty, and the device id only when non-null.
        headers.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }
        String deviceId = QCSdkToolkit.getDispatchId();
        if (deviceId != null) {
            headers.put("X-Device-Id", deviceId);
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", account);

        // The account is encoded by generateUrlParams and appended to each of the three endpoint
        // URLs. These are passed to HttpWrapper as a GET with no body.
        String paramStr = QCSdkToolkit.generateUrlParams(params);

        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(new String[] {
                        "https://sdk.game-vendor.example/v3/account/exists?" + paramStr,
                        "https://sdk.game-vendor3.example/v3/account/exists?" + paramStr,
                        "https://sdk.game-vendor4.example/v3/account/exists?" + paramStr
                },
                headers,
                null,
                HttpUtil.Method.GET,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        // A null response ends the handler without any message to the user.
                        if (response == null) {
                            return;
                        }
                        try {
                            JSONObject resp = new JSONObject(response);
                            int code = resp.getInt("code");
                            // Only code 200 is treated as success, and its data.exists flag
                            // chooses between the already-exists dialog and a code request.
                            if (200 == code) {
                                JSONObject data = resp.getJSONObject("data");
                                final boolean isExist = data.getBoolean("exists");
                                // The dialog and the follow-up request are started from the UI
                                // thread via CtxUtil.runOnUIThread.
                                CtxUtil.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isExist) {
                                            CtxUtil.runOnUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The positive button opens BindAccountActivity with
                                                    // the typed number in the "acct" extra; the cancel
                                                    // button is given no action.
                                                    QCAlertDialog.create(RegisterBindActivity.this,
                                                                    getString(R.string.qc_title_register_bind),
                                                                    getString(R.string.qc_hint_account_already_exist))
                                                            .setPositiveBtn(getString(R.string.qc_btn_have_account), new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Intent intent = new Intent(RegisterBindActivity.this, BindAccountActivity.class);
                                                                    intent.putExtra("acct", account);
                                                                    ActivityUtil.startBaseActivity(RegisterBindActivity.this, intent, 0);
                                                                }
                                                            })
                                                            .setNegativeBtn(getString(R.string.qc_btn_cancel), null)
                                                            .show();
                                                }
                                            });
                                        } else {
                                            // 请求验证码
                                            QCAccountManager.getInstance().requestSecurityCode(
                                                    account,
                                                    "register",
                                                    new AsyncCallback<JSONObject>() {
                                                        // A non-null reply starts the countdown; a null one
                                                        // leaves the button usable for another try.
                                                        @Override
                                                        public void execute(JSONObject jsonObject) {
                                                            if (jsonObject != null) {
                                                                startCountDown();
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                });

                            } else {
                                // Any other code shows the server's message. A response lacking
                                // "code", "data", "exists" or "message" throws JSONException,
                                // which is only printed.
                                String message = resp.getString("message");
                                CtxUtil.showToast(message, true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg, Exception e) {
                        // Transport errors are only logged under TAG; no toast is shown.
                        QCSdkToolkit.printHttpError(TAG, errCode, errMsg, e);
                    }
                });
    }

    public void onClickCheckBox(View view)
    {
        // Toggles the checkbox here, then applies the same four-field rule as updateSubmitButton;
        // the checkbox state does not affect the result.
        checkboxProtocol.setChecked(!checkboxProtocol.isChecked());
        boolean enable = !TextUtils.isEmpty(inputAccount.getText()) &&
                !TextUtils.isEmpty(inputSecurityCode.getText()) &&
                !TextUtils.isEmpty(inputPassword.getText()) &&
                !TextUtils.isEmpty(inputPasswordVerify.getText());
        btnSubmit.setEnabled(enable);
    }

    private void startCountDown()
    {
        // Disables the code button for SdkConst.REQUEST_CODE_INTERVAL, passing the request label
        // text along.
        btnReqCode.disable(getString(R.string.qc_request_security_code), SdkConst.REQUEST_CODE_INTERVAL);
    }

    public void onClickSubmitBindButton(View view)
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
        // failure shows its toast and returns. For example, "+123" with "abc_12" twice and code
        // "004213" passes them all.
        if (!TextUtils.isEmpty(account) && Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            // The password needs 6 to 20 characters, each a letter, a digit or one of _ / + ! @ #
            // : { } | % ; ^ & * -. So "abc12" is too short and "abc 123" fails on the space.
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
                    // Leading zeros are lost in the conversion: "004213" is sent as 4213.
                    nCode = Integer.valueOf(code);
                } catch (Exception e) {
                    CtxUtil.showToast(R.string.qc_err_hint_input_code);
                    return;
                }

                // 设置手机号和密码
                TaskRegisterAccount.TaskParams params = new TaskRegisterAccount.TaskParams();
                params.account = account;
                params.password = password;
                params.code = nCode;
                // The source function comes from the current account, and QCTask.Func.None is
                // replaced by GuestBind.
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
                CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            }
        } else {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
        }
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
}
