/*
 * Shows the login chooser screen, with quick, password and guest login buttons and a bottom text
 * whose links open the customer service chat. doLayout binds the views on create and again after a
 * configuration change. initData recomputes button visibility from the game settings and server
 * configs on every resume, so changed settings show once the screen is back in front. getItemCount
 * applies the same settings to count the offered options, and NormalLoginActivity reads that count
 * to decide whether its back button cancels the whole login.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.util.ActivityUtil;

public class HomeActivity extends QCBaseActivity {

    private static final String TAG = "HomeActivity";

    private Button mQuickBtn;

    private Button mGuestBtn;

    public HomeActivity() {
    }

    /**
     * Counts the options that initData makes visible. It starts at 2, adds one when both the
     * game's guest mode and the server allow guests, and subtracts one when the quick button is
     * hidden. Example: guest mode 1, server allows guests, isSim false gives 2 + 1 - 1 = 2.
     */
    public static int getItemCount() {
        int count = 2;
        if (QCConfigManager.getGameSettingsInst().getGuestMode() != 0 && QCConfigManager
                .getInstance().getServerConfigs().getAllowGuest()) {
            count++;
        }
        // Negated form of initData's quick-button rule: any one of no sim, the setting being off,
        // or an unavailable delegate removes that option.
        if (!QCConfigManager.getInstance().getServerConfigs().isSim()
                || !QCConfigManager.getGameSettingsInst().isShowYjBtn()
                || YiJianLoginDelegate.getInstance().isUnavailable()) {
            count--;
        }
        return count;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_home);
        // Registers the screen with ActivityUtil so it can be finished from elsewhere; onDestroy
        // removes it again.
        ActivityUtil.addActivity(this);

        // Visibility is not set here because onResume, which always follows onCreate, calls
        // initData.
        doLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces every view, so doLayout must rebind the button fields and initData
        // must reapply visibility; no onResume follows a configuration change that is handled in
        // place.
        setContentView(R.layout.qc_activity_home);
        doLayout();
        initData();
    }

    private void doLayout() {
        mQuickBtn = findViewById(R.id.btn_quick_login);
        mGuestBtn = findViewById(R.id.btn_guest_login);

        TextView btm_widget = this.findViewById(R.id.btm_widget);
        // With customer service on, the text's URL spans are swapped for URLSpanNoUnderline, which
        // opens the chat instead of the URL. Otherwise a fixed string replaces the text, leaving
        // no links.
        if (QCConfigManager.getInstance().getServerConfigs().isCustomerServiceOn()) {
            // 可点击链接
            btm_widget.setMovementMethod(LinkMovementMethod.getInstance());
            if (btm_widget.getText() instanceof Spannable) {
                Spannable sp = (Spannable) btm_widget.getText();
                URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
                for (URLSpan url : urls) {
                    int sta = sp.getSpanStart(url);
                    int end = sp.getSpanEnd(url);
                    sp.removeSpan(url);
                    URLSpanNoUnderline ul = new URLSpanNoUnderline(url.getURL());
                    // Reuses the old span's start and end so the new link covers the same
                    // characters.
                    sp.setSpan(ul, sta, end, 0);
                }
                // Setting the text again makes the view pick up the swapped spans.
                btm_widget.setText(sp);
            }
        } else {
            btm_widget.setText(R.string.qc_desc_home_area_code_need);
        }
    }

    private void initData() {
        boolean showGuestBtn = QCConfigManager.getGameSettingsInst().getGuestMode() != 0
                && QCConfigManager.getInstance().getServerConfigs().getAllowGuest();
        if (showGuestBtn) {
            mGuestBtn.setVisibility(View.VISIBLE);
        } else {
            mGuestBtn.setVisibility(View.GONE);
        }

        boolean showQuickBtn = QCConfigManager.getInstance().getServerConfigs().isSim()
                && QCConfigManager.getGameSettingsInst().isShowYjBtn();

        if (showQuickBtn) {
            // The sim and setting checks only allow the button; the delegate's availability still
            // decides.
            mQuickBtn.setVisibility(YiJianLoginDelegate.getInstance().isUnavailable() ? View.GONE : View.VISIBLE);
        } else {
            mQuickBtn.setVisibility(View.GONE);
        }
    }

    protected void onResume() {
        super.onResume();
        initData();
    }

    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    public void onClickBackButton(View view) {
        ActivityUtil.finishBaseActivity(this);
        // Reports the login as cancelled with an empty JSON object after the screen is finished.
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultCancelled, "{}");
    }

    public void onClickQuickLoginButton(View view) {
        QCAccountManager.getInstance().quickLogin(this);
    }

    public void onClickPwdLoginButton(View view) {
        Intent intent = new Intent(this, NormalLoginActivity.class);
        ActivityUtil.startBaseActivity(this, intent, 0);
    }

    public void onClickGuestLoginButton(View view) {
        QCAccountManager.getInstance().guestLogin(this);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Also passes permission results to the platform object, with this activity as context.
        QCPlatformEx.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Link span drawn without underline in a resource color; a click ignores the URL and opens the
     * customer service chat.
     */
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
            QCPlatformEx.getInstance().openServiceChat(HomeActivity.this);
        }
    }
}
