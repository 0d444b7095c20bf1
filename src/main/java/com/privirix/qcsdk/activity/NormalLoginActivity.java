/*
 * Handles account login in two modes that share one account field and one secret field: password
 * mode and security-code mode. The mode comes from the "mode" intent extra and the switch buttons.
 * switchMode changes the secret field's input type, hint and icon. It also swaps the password-only
 * controls (account drop list, change-password button) for the code-only fetch-code button.
 * onClickLoginButton checks the protocol checkbox, the account format and the secret format before
 * calling pwdLogin or codeLogin on QCAccountManager. Cached accounts from QCAccountManager prefill
 * the fields and fill a drop-down PopupWindow whose rows can be picked or deleted.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class NormalLoginActivity extends QCBaseActivity {

    public static final int ModePwd = 0;
    public static final int ModeCode = 1;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Rows shown before the popup height is capped. Longer lists get 3.5 rows of height, leaving
     * half a row visible at the bottom.
     */
    private final double mShowItemMaxLength = 3;
    /**
     * Either ModePwd or ModeCode. switchMode sets it; the login checks and configuration changes
     * read it.
     */
    private int mMode = ModePwd;
    private EditText mInputAccount = null;
    private EditText mInputSecure = null;
    private ImageButton mDropListBtn = null;
    /**
     * Created once per activity; findViews only reassigns its mButton, so the same CountdownButton
     * object is kept across layout reloads.
     */
    private CountdownButton mFetchCodeBtn = new CountdownButton();
    private LinearLayout mAcctLayout = null;
    private Button btnSubmit = null;
    private AccountListAdapter mAccountAdapter;
    /**
     * Created lazily on the first drop-down tap; doLayout dismisses it when the layout is rebuilt.
     */
    private PopupWindow mSelectPopupWindow;
    private CheckBox checkboxProtocol = null;
    private LayoutInflater mInflater;

    public NormalLoginActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_pwd_login);
        ActivityUtil.addActivity(this);
        this.mInflater = LayoutInflater.from(this);
        this.mAccountAdapter = new AccountListAdapter();
        this.findViews();
        this.doLayout();
        // Defaults to password mode when the extra is absent.
        this.mMode = this.getIntent().getIntExtra("mode", ModePwd);
        // switchMode clears the secret field, so the cached-account prefill must come after this
        // call.
        this.switchMode(this.mMode);

        // Only the first cached account is used. Its password is filled only in password mode,
        // because in code mode the field expects a numeric code.
        if (QCAccountManager.getInstance().getCacheAccountListSize() > 0) {
            QCAccountManager.CacheAccount account = QCAccountManager.getInstance().getCacheAccount(0);
            this.mInputAccount.setText(account.account);
            if (this.mMode == ModePwd) {
                this.mInputSecure.setText(account.password);
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Captured before setContentView, because the old views and their text are discarded by
        // the re-inflation.
        Editable account = mInputAccount.getText();
        Editable secure = mInputSecure.getText();
        setContentView(R.layout.qc_activity_pwd_login);
        findViews();
        doLayout();
        switchMode(this.mMode);
        if (QCAccountManager.getInstance().getCacheAccountListSize() > 0) {
            QCAccountManager.CacheAccount cached = QCAccountManager.getInstance().getCacheAccount(0);
            this.mInputAccount.setText(cached.account);
            this.mInputSecure.setText(cached.password);
        }
        // What the user typed is put back last, so neither the mode switch nor the cached account
        // replaces it.
        mInputAccount.setText(account);
        mInputSecure.setText(secure);
    }

    private void findViews() {
        mInputAccount = findViewById(R.id.input_account);
        mInputSecure = findViewById(R.id.input_secure);
        mDropListBtn = findViewById(R.id.account_spinner);
        // Only the button view is rebound; the countdown object itself stays the same.
        mFetchCodeBtn.mButton = (Button) findViewById(R.id.btn_request_security_code);
        mAcctLayout = findViewById(R.id.acct_layout);
        btnSubmit = findViewById(R.id.btn_submit);
        checkboxProtocol = findViewById(R.id.check_box_protocol);

    }

    /**
     * Both fields must be non-empty. Text is not trimmed here, so an all-space account still
     * enables the button; onClickLoginButton rejects it later.
     */
    private void updateSubmitButton() {
        boolean canSubmit = !TextUtils.isEmpty(mInputAccount.getText()) && !TextUtils.isEmpty(mInputSecure.getText());
        btnSubmit.setEnabled(canSubmit);
    }

    private void doLayout() {
        // A popup built for the old layout is dismissed; the next tap shows it again below the
        // current mAcctLayout.
        if (this.mSelectPopupWindow != null) {
            ListView lv = (ListView) this.mSelectPopupWindow.getContentView();
            // Context.getDrawable(int) exists only from API 21; older versions use the Resources
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lv.setDivider(getDrawable(R.drawable.qc_acct_listview_divider));
            } else {
                lv.setDivider(getResources().getDrawable(R.drawable.qc_acct_listview_divider));
            }
            this.mSelectPopupWindow.dismiss();
        }

        TextView btm_widget1 = this.findViewById(R.id.btm_widget1);
        if (QCConfigManager.getInstance().getServerConfigs().isCustomerServiceOn()) {
            // 可点击链接
            btm_widget1.setMovementMethod(LinkMovementMethod.getInstance());
            if (btm_widget1.getText() instanceof Spannable) {
                Spannable sp = (Spannable) btm_widget1.getText();
                URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
                for (URLSpan url : urls) {
                    int sta = sp.getSpanStart(url);
                    int end = sp.getSpanEnd(url);

                    sp.removeSpan(url);
                    URLSpanNoUnderline ul = new URLSpanNoUnderline(url.getURL());
                    sp.setSpan(ul, sta, end, 0);
                }
                btm_widget1.setText(sp);
            }
        } else {
            btm_widget1.setText(R.string.qc_desc_home_area_code_need);
        }

        // One watcher is shared by both fields, so an edit in either one re-evaluates the submit
        // button.
        TextWatcher listener = new TextWatcher() {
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
        mInputAccount.addTextChangedListener(listener);
        mInputSecure.addTextChangedListener(listener);
        // Sets the initial button state for empty or already filled fields, since no text change
        // has fired yet.
        updateSubmitButton();
    }

    /**
     * The active mode's switch button is disabled and underlined, and the other is enabled. The
     * secret field is cleared both ways, so a password never stays in the numeric code field or
     * the other way round. The service text shows only when the "serviceEnabled" extra is true; it
     * defaults to hidden.
     */
    private void switchMode(int mode) {
        ImageView inputLogo = findViewById(R.id.icon_input1);

        if (mode == ModePwd) {
            findViewById(R.id.btn_switch_code_login).setEnabled(true);
            findViewById(R.id.under_line_code_login).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_switch_pwd_login).setEnabled(false);
            findViewById(R.id.under_line_pwd_login).setVisibility(View.VISIBLE);

            // Password variation masks the typed characters.
            this.mInputSecure.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.mInputSecure.setHint(R.string.qc_hint_input_password);
            this.mInputSecure.setText("");
            inputLogo.setImageDrawable(CtxUtil.getDrawable(R.drawable.qc_pic_secure));
            this.mDropListBtn.setVisibility(View.VISIBLE);
            this.mFetchCodeBtn.mButton.setVisibility(View.GONE);
            this.findViewById(R.id.btn_chg_pwd).setVisibility(View.VISIBLE);
        } else if (ModeCode == mode) {
            findViewById(R.id.btn_switch_code_login).setEnabled(false);
            findViewById(R.id.under_line_code_login).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_switch_pwd_login).setEnabled(true);
            findViewById(R.id.under_line_pwd_login).setVisibility(View.INVISIBLE);

            // Numeric input type brings up a number keypad for the code.
            this.mInputSecure.setInputType(InputType.TYPE_CLASS_NUMBER);
            this.mInputSecure.setHint(R.string.qc_hint_input_security_code);
            this.mInputSecure.setText("");
            inputLogo.setImageDrawable(CtxUtil.getDrawable(R.drawable.qc_pic_guard));
            this.mDropListBtn.setVisibility(View.GONE);
            this.mFetchCodeBtn.mButton.setVisibility(View.VISIBLE);
            this.findViewById(R.id.btn_chg_pwd).setVisibility(View.GONE);
        }

        boolean showService = this.getIntent().getBooleanExtra("serviceEnabled", false);
        this.findViewById(R.id.btm_widget1).setVisibility(showService ? View.VISIBLE : View.GONE);
        this.mMode = mode;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the registration screen, started with RC_Register in
        // onClickRegisterButton, is handled. A non-empty "account" extra fills the account field.
        if (SDKPubConst.RC_Register == requestCode && RESULT_OK == resultCode) {
            String account = data.getStringExtra("account");
            if (!TextUtils.isEmpty(account)) {
                this.mInputAccount.setText(account);
            }
        }
    }

    public void onClickBackButton(View view) {
        super.onClickBackButton(view);
        // When getItemCount is 1 or less, the login is also reported as cancelled with an empty
        // JSON object; with more options, no callback is sent from here.
        if (HomeActivity.getItemCount() <= 1) {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultCancelled, "{}");
        }
    }

    public void onClickPwdLoginSwitchBtn(View view) {
        this.switchMode(NormalLoginActivity.ModePwd);
    }

    public void onClickCodeLoginSwitchBtn(View view) {
        this.switchMode(NormalLoginActivity.ModeCode);
    }

    public void onClickChangePasswordButton(View view) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        ActivityUtil.startBaseActivity(this, intent, 0);
    }

    /**
     * Asks for a "login" code for the trimmed account. It must be an optional leading plus sign
     * followed by digits only: "+123456" passes, "12-34" fails.
     */
    public void onClickRequestSecurityCodeButton(View view) {
        String account = this.mInputAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        }

        // Trimming happens after the empty check, so "   " passes that check, trims to "", and
        // gets the format-illegal toast.
        account = account.trim();
        if (!TextUtils.isEmpty(account) && Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            QCAccountManager.getInstance().requestSecurityCode(account, "login", new AsyncCallback<JSONObject>() {
                public void execute(JSONObject result) {
                    // The countdown starts only on a non-null result, so a failed request leaves
                    // the button usable for a retry.
                    if (result != null) {
                        NormalLoginActivity.this.mFetchCodeBtn.disable(NormalLoginActivity.this.getString(R.string.qc_request_security_code), SdkConst.REQUEST_CODE_INTERVAL);
                    }
                }
            });
        } else {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
        }
    }

    public void onClickLoginButton(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The soft keyboard is hidden before any toast, so the message is not covered.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The protocol must be accepted before anything else is checked. The checkbox does not
        // affect whether the submit button is enabled, so this is the only place it is enforced.
        if (!checkboxProtocol.isChecked()) {
            CtxUtil.showToast(R.string.qc_accept_protocol);
            return;
        }
        String account = this.mInputAccount.getText().toString();
        String secure = this.mInputSecure.getText().toString();
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        } else if (TextUtils.isEmpty(secure)) {
            if (this.mMode == ModePwd) {
                CtxUtil.showToast(R.string.qc_err_hint_input_pwd);
            } else {
                CtxUtil.showToast(R.string.qc_err_hint_input_code);
            }

            return;
        } else {
            account = account.trim();
            // The account is trimmed but the secret is not, so a password with a trailing space
            // fails the pattern below.
            if (!TextUtils.isEmpty(account) && Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
                if (this.mMode == ModePwd) {
                    // 6 to 20 characters from letters, digits and _ / + ! @ # : { } | % ; ^ & * -.
                    // For example "abc12" fails at five characters and "abc_123" passes.
                    if (!Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", secure)) {
                        CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
                        return;
                    }
                } else if (!Pattern.matches("^\\d{6}$", secure)) {
                    CtxUtil.showToast(R.string.qc_err_hint_input_code);
                    return;
                }

                if (this.mMode == ModePwd) {
                    QCAccountManager.getInstance().pwdLogin(this, account, secure);
                } else {
                    QCAccountManager.getInstance().codeLogin(this, account, secure);
                }

            } else {
                CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
                return;
            }
        }
    }

    public void onClickRegisterButton(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Started with RC_Register, so onActivityResult can copy the registered account into the
        // field.
        intent.putExtra("wait", true);
        ActivityUtil.startBaseActivity(this, intent, SDKPubConst.RC_Register);
    }

    public void onClickServiceButton(View view) {
        QCPlatformEx.getInstance().openServiceChat(this);
    }

    public void onClickProtocolButton(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the agreement page in whatever app handles ACTION_VIEW for the link.
        intent.setData(Uri.parse("https://law.studio.example/zh-cn/service_agreement.html"));
        startActivity(intent);
    }

    public void onClickProtocol2Button(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Same as the agreement button, with a different page.
        intent.setData(Uri.parse("https://law.studio.example/zh-cn/privacy_policy.html"));
        startActivity(intent);
    }

    public void onClickProtocol3Button(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Same as the agreement button, with a different page.
        intent.setData(Uri.parse("https://www.studio.example/child_privacy_policy.html"));
        startActivity(intent);
    }

    /**
     * 切换协议勾选状态并刷新提交按钮
     */
    public void onClickCheckBox(View view) {
        checkboxProtocol.setChecked(!checkboxProtocol.isChecked());
        // Same rule as updateSubmitButton: the checkbox state does not change whether the button
        // is enabled.
        boolean canSubmit = !TextUtils.isEmpty(mInputAccount.getText()) && !TextUtils.isEmpty(mInputSecure.getText());
        btnSubmit.setEnabled(canSubmit);
    }

    /**
     * Called after a cached row is deleted. An empty list closes the popup; otherwise the height
     * becomes rows times the account field height, capped at 3.5 rows. Example: 5 accounts with an
     * 80 px field give 3.5 × 80 = 280 px; 2 accounts give 160 px.
     */
    private void updatePopupWindow() {
        if (QCAccountManager.getInstance().getCacheAccountListSize() == 0) {
            this.mSelectPopupWindow.dismiss();
            return;
        }

        double itemCount = QCAccountManager.getInstance().getCacheAccountListSize();
        if (itemCount > mShowItemMaxLength) {
            itemCount = mShowItemMaxLength + 0.5F;
        }
        this.mSelectPopupWindow.update(mAcctLayout.getWidth(), (int) (itemCount * this.mInputAccount.getHeight()));
    }

    public void onClickPopupAccountList(View v) {
        if (this.mSelectPopupWindow == null) {
            ListView lv = new ListView(this);
            lv.setPadding(0, 4, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lv.setDivider(getDrawable(R.drawable.qc_acct_listview_divider));
            } else {
                lv.setDivider(getResources().getDrawable(R.drawable.qc_acct_listview_divider));
            }
            lv.setDividerHeight(2);
            lv.setCacheColorHint(CtxUtil.getColor(R.color.qc_raw_color_bg_half_warm_transparent));
            lv.setAdapter(mAccountAdapter);
            // Focusable popup as wide as the account row; the background drawable is set right
            // after.
            this.mSelectPopupWindow = new PopupWindow(lv, this.mAcctLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            this.mSelectPopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.qc_drawable_pop_list_bg));
            this.mSelectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                // Restores the arrow flipped on opening and re-applies full-screen mode once the
                // list closes.
                public void onDismiss() {
                    NormalLoginActivity.this.mDropListBtn.setScaleY(1.0F);
                    ActivityUtil.fullScreenMode(NormalLoginActivity.this);
                }
            });
        }

        if (!this.mSelectPopupWindow.isShowing()) {
            if (QCAccountManager.getInstance().getCacheAccountListSize() == 0) {
                // With no cached accounts, an empty account and password pair is cached, so the
                // list shows one blank row instead of a zero height.
                QCAccountManager.getInstance().cacheLoginAccount("", "");
                this.mAccountAdapter.notifyDataSetChanged();
            }
            double itemCount = QCAccountManager.getInstance().getCacheAccountListSize();
            if (itemCount > mShowItemMaxLength) {
                itemCount = mShowItemMaxLength + 0.5F;
            }
            this.mSelectPopupWindow.setHeight((int) (itemCount * this.mInputAccount.getHeight()));
            // The -4 y offset overlaps the account row by 4 px.
            this.mSelectPopupWindow.showAsDropDown(this.mAcctLayout, 0, -4);
            // A negative Y scale flips the drop-down arrow while the list is open.
            this.mDropListBtn.setScaleY(-1.0F);
        }
    }

    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
        }

        public void onClick(View widget) {
            QCPlatformEx.getInstance().openServiceChat(NormalLoginActivity.this);
        }
    }

    private class AccountListAdapter extends BaseAdapter {
        private AccountListAdapter() {
        }

        /**
         * Reuses recycled row views through ViewHolder. Listeners are set again on every bind
         * because the row's position and account change. Tapping the account fills both fields and
         * closes the popup. The delete button removes that cache entry, refreshes the list, and
         * lets updatePopupWindow resize or close the popup.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = NormalLoginActivity.this.mInflater.inflate(R.layout.qc_sub_layout_account_list_item, null);
                holder = new ViewHolder();
                holder.mAccountTextView = convertView.findViewById(R.id.itemAccount);
                holder.mBtnCacheDelete = convertView.findViewById(R.id.btnDeleteItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            QCAccountManager.CacheAccount ca = QCAccountManager.getInstance().getCacheAccount(position);
            holder.mAccountTextView.setText(ca.account);
            holder.mAccountTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    NormalLoginActivity.this.mInputAccount.setText(ca.account);
                    NormalLoginActivity.this.mInputSecure.setText(ca.password);
                    NormalLoginActivity.this.mSelectPopupWindow.dismiss();
                }
            });
            holder.mBtnCacheDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    QCAccountManager.getInstance().removeCachedLoginAccount(position);
                    AccountListAdapter.this.notifyDataSetChanged();
                    NormalLoginActivity.this.updatePopupWindow();
                }
            });
            return convertView;
        }

        /**
         * Reads the live cache size, so notifyDataSetChanged must follow any cache change for the
         * list to match.
         */
        public int getCount() {
            return QCAccountManager.getInstance().getCacheAccountListSize();
        }

        public Object getItem(int position) {
            return QCAccountManager.getInstance().getCacheAccount(position).account;
        }

        /**
         * The position is the id, so ids shift after a deletion.
         */
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView mAccountTextView;
            ImageButton mBtnCacheDelete;

            private ViewHolder() {
            }
        }
    }
}
