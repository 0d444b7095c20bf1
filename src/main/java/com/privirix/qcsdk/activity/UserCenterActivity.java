/*
 * Shows the user-center screen: a title and account name that depend on whether the current
 * account is absent, a guest or a normal account, plus a grid of action buttons. layoutActivity
 * builds the list of buttons from the account type, server configs and game settings, then lays
 * them out two per row in portrait or three per row in landscape, scaling spacing to the screen
 * size. The screen rebuilds the whole layout on every resume and configuration change, so it picks
 * up account or config changes made elsewhere. Each button delegates to QCPlatformEx or opens a
 * URL through QCSdkToolkit.
 */
package com.privirix.qcsdk.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.ArrayList;

/**
 * Activity for user center.
 */
public class UserCenterActivity extends QCBaseActivity {

    private static final String TAG = UserCenterActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the activity with ActivityUtil here and unregisters it in onDestroy, so the
        // two calls stay paired over the activity's lifetime.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_user_center);
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Layout activity.
        setContentView(R.layout.qc_activity_user_center);
        layoutActivity();

        // Adjust cutout area.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            adjustCutout();
        }

        // Get current account (type 0: not logged in).
        TextView title = (TextView) findViewById(R.id.title);
        // The current account is read afresh on each resume, so a login or logout done in an
        // activity opened from this screen shows up once the user returns.
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_NONE) {
            title.setText(R.string.qc_desc_not_login_yet);
        } else {
            title.setText(R.string.qc_current_account);
        }

        // Get current account name (type 2: guest).
        TextView currAcct = (TextView) findViewById(R.id.curr_acct);
        String acctName = QCAccountDesc.getCurrAcct().getAcctName();
        // Only a non-empty guest name gets the fixed prefix; an empty name of any type falls
        // through to the "-" placeholder below.
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_GUEST &&
                !TextUtils.isEmpty(acctName)) {
            acctName = "游客" + acctName;
        }
        currAcct.setText(TextUtils.isEmpty(acctName) ? "-" : acctName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // When this callback runs the activity is not recreated, so it repeats the onResume
        // rebuild to pick up the new orientation's column count and scale factors.
        super.onConfigurationChanged(config);

        // Layout activity.
        setContentView(R.layout.qc_activity_user_center);
        layoutActivity();

        // Adjust cutout area.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            adjustCutout();
        }

        // Get current account (type 0: not logged in).
        TextView title = (TextView) findViewById(R.id.title);
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_NONE) {
            title.setText(R.string.qc_desc_not_login_yet);
        } else {
            title.setText(R.string.qc_current_account);
        }

        // Get current account name (type 2: guest).
        TextView currAcct = (TextView) findViewById(R.id.curr_acct);
        String acctName = QCAccountDesc.getCurrAcct().getAcctName();
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_GUEST &&
                !TextUtils.isEmpty(acctName)) {
            acctName = "游客" + acctName;
        }
        currAcct.setText(TextUtils.isEmpty(acctName) ? "-" : acctName);
    }

    /**
     * Every FuncButton is built up front, but only those added to funcBtns below are shown; the
     * list order is the on-screen order, filled left to right and row by row.
     */
    private void layoutActivity() {
        FuncButton btnBind = new FuncButton();
        btnBind.image = R.drawable.qc_pic_chain;
        btnBind.text = R.string.qc_user_center_bind;
        btnBind.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBindButton(v);
            }
        };

        FuncButton btnChangePwd = new FuncButton();
        btnChangePwd.image = R.drawable.qc_pic_secure_color;
        btnChangePwd.text = R.string.qc_user_center_change_password;
        btnChangePwd.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChangePasswordButton(v);
            }
        };

        FuncButton btnService = new FuncButton();
        btnService.image = R.drawable.qc_pic_chat_service;
        btnService.text = R.string.qc_user_center_service;
        btnService.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickServiceButton(v);
            }
        };

        FuncButton btnQQ = new FuncButton();
        btnQQ.image = R.drawable.qc_pic_qq;
        btnQQ.text = R.string.qc_user_center_qq_group;
        btnQQ.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickQQGroupButton(v);
            }
        };

        FuncButton btnGift = new FuncButton();
        btnGift.image = R.drawable.qc_pic_gift;
        btnGift.text = R.string.qc_title_game_gift;
        btnGift.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWxGift(v);
            }
        };

        FuncButton btnPrivacy = new FuncButton();
        btnPrivacy.image = R.drawable.qc_pic_guard_color;
        btnPrivacy.text = R.string.qc_user_center_privacy_protocol;
        btnPrivacy.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPrivacyButton(v);
            }
        };

        FuncButton btnProtocol = new FuncButton();
        btnProtocol.image = R.drawable.qc_pic_content;
        btnProtocol.text = R.string.qc_user_center_service_protocol;
        btnProtocol.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickProtocolButton(v);
            }
        };
        FuncButton btnChildProtocol = new FuncButton();
        btnChildProtocol.image = R.drawable.qc_pic_content;
        btnChildProtocol.text = R.string.qc_user_center_child_service_protocol;
        btnChildProtocol.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChildProtocolButton(v);
            }
        };

        FuncButton btnCancelAccount = new FuncButton();
        btnCancelAccount.image = R.drawable.qc_pic_zhzx;
        btnCancelAccount.text = R.string.qc_user_center_cancel_account;
        btnCancelAccount.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancelAccountButton(v);
            }
        };

        FuncButton btnLogout = new FuncButton();
        btnLogout.image = R.drawable.qc_pic_exit;
        btnLogout.text = R.string.qc_user_center_logout;
        btnLogout.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogoutButton(v);
            }
        };

        // Guests get the bind action and other accounts get change-password, so exactly one of the
        // two is present. Privacy, service protocol and logout are always added, so the list holds
        // between four and eight buttons.
        ArrayList<FuncButton> funcBtns = new ArrayList<>();
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_GUEST) {
            funcBtns.add(btnBind);
        } else {
            funcBtns.add(btnChangePwd);
        }
        if (QCConfigManager.getInstance().getServerConfigs().isCustomerServiceOn()) {
            funcBtns.add(btnService);
        }
        // The QQ button needs both the server switch and the game setting; either one being off
        // hides it.
        if (QCConfigManager.getInstance().getServerConfigs().isQQGroup() &&
            QCConfigManager.getGameSettingsInst().isShowQQBtn()) {
            funcBtns.add(btnQQ);
        }
        String wxFollowTip = QCConfigManager.getInstance().getServerConfigs().getWxFollowTip();
        // The gift button is shown only when there is a follow tip, because onClickWxGift displays
        // that tip as the dialog body.
        if (QCConfigManager.getGameSettingsInst().isShowGiftBtn() && !TextUtils.isEmpty(wxFollowTip)) {
            funcBtns.add(btnGift);
        }
        funcBtns.add(btnPrivacy);
        funcBtns.add(btnProtocol);
        // An empty disable URL hides account cancellation, which keeps onClickCancelAccountButton
        // from opening an empty URL.
        if(!TextUtils.isEmpty(QCConfigManager.getInstance().getServerConfigs().getDisableUrl())){
            funcBtns.add(btnCancelAccount);
        }
        funcBtns.add(btnLogout);

        // Find and layout the buttons row by row.
        int endIdx = funcBtns.size() - 1;
        int orientation = getResources().getConfiguration().orientation;
        float unitX = orientation == Configuration.ORIENTATION_LANDSCAPE ?
                (float) getResources().getDisplayMetrics().widthPixels / 1080 :
                (float) getResources().getDisplayMetrics().widthPixels / 720;
        float unitY = orientation == Configuration.ORIENTATION_LANDSCAPE ?
                (float) getResources().getDisplayMetrics().heightPixels / 720 :
                (float) getResources().getDisplayMetrics().heightPixels / 1080;
        TableLayout centerField = (TableLayout) findViewById(R.id.center_field);
        LayoutInflater inflater = getLayoutInflater();
        // Each pass fills one row and advances i by one per real button placed. Example: five
        // buttons in portrait give rows (0,1), (2,3) and (4 plus a hidden slot); in landscape they
        // give (0,1,2) and (3,4 plus a hidden slot).
        for (int i = 0; i <= endIdx; ) {
            TableRow tableRow = new TableRow(this);
            tableRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
            // Left field.
            TableRow rowLayout = (TableRow) inflater.inflate(R.layout.qc_sub_layout_user_center_btn, tableRow, true);
            // The left slot always gets a real button, because the loop condition guarantees i <=
            // endIdx at this point.
            Button btn = (Button) rowLayout.getVirtualChildAt(0);
            btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(funcBtns.get(i).image),
                    null, null, null);
            btn.setText(funcBtns.get(i).text);
            btn.setOnClickListener(funcBtns.get(i).listener);
            ++i;
            // Separator.
            View separator = new View(this);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                separator.setLayoutParams(new TableRow.LayoutParams((int) (40 * unitX), 1));
            } else {
                separator.setLayoutParams(new TableRow.LayoutParams((int) (30 * unitX), 1));
            }
            // The separator is inserted at index 1, between the first button and the next inflated
            // one, which keeps the fixed child indices used below.
            rowLayout.addView(separator, 1);
            // Center field.
            rowLayout = (TableRow) inflater.inflate(R.layout.qc_sub_layout_user_center_btn, rowLayout, true);
            if (i <= endIdx) {
                btn = (Button) rowLayout.getVirtualChildAt(2);
                btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(funcBtns.get(i).image),
                        null, null, null);
                btn.setText(funcBtns.get(i).text);
                btn.setOnClickListener(funcBtns.get(i).listener);
                ++i;
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space, so a short last row
                // stays aligned with the rows above.
                rowLayout.getVirtualChildAt(2).setVisibility(View.INVISIBLE);
            }
            // The third column exists only in landscape; portrait rows end after the center slot.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Separator.
                separator = new View(this);
                separator.setLayoutParams(new TableRow.LayoutParams((int) (30 * unitX), 1));
                rowLayout.addView(separator, 3);
                // Right field.
                rowLayout = (TableRow) inflater.inflate(R.layout.qc_sub_layout_user_center_btn, rowLayout, true);
                if (i <= endIdx) {
                    btn = (Button) rowLayout.getVirtualChildAt(4);
                    btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(funcBtns.get(i).image),
                            null, null, null);
                    btn.setText(funcBtns.get(i).text);
                    btn.setOnClickListener(funcBtns.get(i).listener);
                    ++i;
                } else {
                    rowLayout.getVirtualChildAt(4).setVisibility(View.INVISIBLE);
                }
            }
            // Row margin.
            ((ViewGroup.MarginLayoutParams)rowLayout.getLayoutParams()).bottomMargin = (int) (40 * unitY);
            // Add a row.
            centerField.addView(rowLayout);
        }
    }

    public void onClickBindButton(View v) {
        QCPlatformEx.getInstance().bindAccount(this);
    }

    public void onClickChangePasswordButton(View v) {
        QCPlatformEx.getInstance().changePassword(this);
    }

    public void onClickServiceButton(View v) {
        QCPlatformEx.getInstance().openServiceChat(this);
    }

    public void onClickQQGroupButton(View v) {
        QCPlatformEx.getInstance().joinQQGroup(this);
    }

    /**
     * The dialog body is the same server follow tip that layoutActivity required to be non-empty
     * before showing this button.
     */
    public void onClickWxGift(View v) {
        // 创建并显示确认对话框
        QCAlertDialog.create(this, getString(R.string.qc_title_game_gift),
                QCConfigManager.getInstance().getServerConfigs().getWxFollowTip())
                .setPositiveBtn(getString(R.string.qc_btn_confirm), new Runnable() {
            @Override
            public void run() {
            }
        }).show(); // 显示对话框
    }

    public void onClickPrivacyButton(View v) {
        String url = "https://law.company.example/zh-cn/privacy_policy.html";
        QCSdkToolkit.openUrl(this, url);
    }

    public void onClickProtocolButton(View v) {
        String url = "https://law.company.example/zh-cn/service_agreement.html";
        QCSdkToolkit.openUrl(this, url);
    }
    public void onClickChildProtocolButton(View v) {
        String url = "https://www.company.example/child_privacy_policy.html";
        QCSdkToolkit.openUrl(this, url);
    }

    public void onClickShareProtocolButton(View v) {
        String url = "https://law.company.example/zh-cn/share_policy.html";
        QCSdkToolkit.openUrl(this, url);
    }

    /**
     * Reached only through a button that layoutActivity adds when the disable URL is non-empty,
     * though the config is read again at click time.
     */
    public void onClickCancelAccountButton(View v) {
        QCSdkToolkit.openUrl(this, QCConfigManager.getInstance().getServerConfigs().getDisableUrl());
    }

    public void onClickLogoutButton(View v) {
        QCPlatformEx.getInstance().logout(this);
    }

    /**
     * Pairs a drawable resource ID and a string resource ID with a click handler, so
     * layoutActivity can fill any grid slot the same way.
     */
    private class FuncButton {
        int image;
        View.OnClickListener listener;
        int text;
    }
}
