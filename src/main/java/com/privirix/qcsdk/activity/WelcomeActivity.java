/*
 * Shows a welcome and consent screen that the user must accept before the game continues, and asks
 * for the runtime permissions listed in the game settings. doLayout shows one of two texts. If
 * stored agreed versions exist for the service, privacy and children's privacy protocols and any
 * of them is lower than the server's current version, it shows a protocol-update notice; otherwise
 * it shows the full welcome text with one hint per permission. Confirming requests any missing
 * permissions, and onRequestPermissionsResult either finishes or explains the refused required
 * ones; declining can end the process. finishWelcome stores the current versions and reports
 * success through the platform callback. Unless the activity was started with the "checkOnly"
 * extra, it then goes on to OAID and optional login.
 */
package com.privirix.qcsdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.PersistentUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The static gameActivityRef holds the game's activity weakly so this screen does not keep it
 * alive; get() returns null until a real reference is assigned or after the activity is collected.
 */
public class WelcomeActivity extends Activity {

    // Log tag
    private static final String TAG = "Welcome";
    // 进入游戏的Activity
    public static WeakReference<Activity> gameActivityRef = new WeakReference<>(null);
    // 第一次进入欢迎界面
    private boolean firstWelcome = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_welcome);
        // Registration here is paired with removeActivity in onDestroy.
        ActivityUtil.addActivity(WelcomeActivity.this);

        doLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full-screen mode is applied on every resume, not only at creation, so it is applied
        // again after returning from the permission dialog or the settings screen.
        ActivityUtil.fullScreenMode(WelcomeActivity.this);
    }

    private void doLayout() {
        LinearLayout clauseLayout = findViewById(R.id.clauseLayout);
        // The cast assumes the clause layout sits inside a RelativeLayout in qc_welcome.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) clauseLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        float clauseWidth = getResources().getDimension(R.dimen.qc_welcome_width);
        // Width is capped at 85% of the display: on a 1000 px wide display the cap is 850, so a
        // 900 px dimension is cut to 850, while a 700 px one leaves the layout's own width
        // unchanged.
        float maxClauseWidth = (float) (display.getWidth() * 0.85);
        if (clauseWidth > display.getWidth() * 0.85) {
            layoutParams.width = (int) maxClauseWidth;
            clauseLayout.setLayoutParams(layoutParams);
        }
        TextView welcome_clause = findViewById(R.id.welcome_clause);

        // 之前同意过的协议版本低于当前版本时，显示协议更新提示
        boolean protocolUpdated = false;
        String persist_svc_protocol = PersistentUtil.getInstance().getPersistentValue("welcome_agree_svc_protocol");
        String persist_privacy = PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy");
        String persist_children_privacy = PersistentUtil.getInstance().getPersistentValue("welcome_agree_children_privacy");
        // On a first run nothing is stored, so protocolUpdated stays false and the full welcome
        // text is shown; the check needs all three stored values, which finishWelcome writes
        // together.
        if (!TextUtils.isEmpty(persist_svc_protocol) && !TextUtils.isEmpty(persist_privacy) && !TextUtils.isEmpty(persist_children_privacy)) {
            int persistVerSvcProtocol = Integer.parseInt(persist_svc_protocol);
            int persistVerPrivacy = Integer.parseInt(persist_privacy);
            int persistVerChildrenPrivacy = Integer.parseInt(persist_children_privacy);
            int currVerSvcProtocol = QCConfigManager.getInstance().getServerConfigs().getSvcProtocolVer();
            int currVerPrivacy = QCConfigManager.getInstance().getServerConfigs().getPrivacyProtocolVer();
            int currVerChildrenPrivacy = QCConfigManager.getInstance().getServerConfigs().getChildrenVersion();
            // One lower version is enough: stored 2, 3, 1 against current 2, 4, 1 flags an update
            // because of the privacy protocol.
            if (persistVerSvcProtocol < currVerSvcProtocol || persistVerPrivacy < currVerPrivacy || persistVerChildrenPrivacy < currVerChildrenPrivacy) {
                protocolUpdated = true;
            }
        }
		
		// The update notice returns early, so it shows none of the permission hints that only the
		// full welcome text carries.
		if (protocolUpdated) {
            ((TextView) findViewById(R.id.welcome_title)).setText(R.string.qc_title_protocol_update);
            welcome_clause.setText(R.string.qc_desc_protocol_update);
            // LinkMovementMethod makes the links in the string respond to taps; without it the
            // URLSpans would render but not react.
            welcome_clause.setMovementMethod(LinkMovementMethod.getInstance());

            // 去掉超链接下划线
            if (welcome_clause.getText() instanceof Spannable) {
                Spannable spannable = (Spannable) welcome_clause.getText();
                // Each URLSpan is swapped for a URLSpanNoUnderline over the same start and end;
                // the old span is removed first so it no longer draws its underline over that
                // text.
                URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    int start = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(span);
                    spannable.removeSpan(span);
                    span = new URLSpanNoUnderline(span.getURL());
                    spannable.setSpan(span, start, end, 0);
                }
                // Setting the edited Spannable back makes the TextView redraw with the new spans.
                welcome_clause.setText(spannable);
            }
            
			firstWelcome = false;
			return;
		}
			
        welcome_clause.setText(R.string.qc_desc_welcome1);

        // 把运行时所需权限都显示出来
        QCConfigManager.getGameSettingsInst().getPermissions();
        // The phone-state permission is registered with its hint before the hints are read, so the
        // list read next can include it.
        QCConfigManager.getGameSettingsInst().addDefaultPermissionAndHint(Manifest.permission.READ_PHONE_STATE, getString(R.string.qc_desc_permission_hint_phone_state));
        List<String> hints = QCConfigManager.getGameSettingsInst().getPermissionHints();
        // Hints are appended in list order between the two halves of the welcome text; an empty
        // list just joins the two halves.
        for (int j = 0; j < hints.size(); ++j) {
            welcome_clause.append(hints.get(j));
        }
        welcome_clause.append(getText(R.string.qc_desc_welcome2));

        welcome_clause.setMovementMethod(LinkMovementMethod.getInstance());

        // 去掉超链接下划线
        if (welcome_clause.getText() instanceof Spannable) {
            // This is the same underline removal as in the update branch, run after all appends so
            // links in every appended part are covered.
            Spannable spannable = (Spannable) welcome_clause.getText();
            URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL());
                spannable.setSpan(span, start, end, 0);
            }
            welcome_clause.setText(spannable);
        }
    }

    // 去掉超链接下划线
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        /**
         * super.updateDrawState applies the default link style first; the two calls after it
         * override only the underline and the colour, which comes from the activity's resources.
         */
        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            tp.setUnderlineText(false);
            tp.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for changes the activity handles itself, so the activity is not
        // recreated; the layout is inflated again and doLayout rerun so the 85% cap uses the new
        // display width.
        setContentView(R.layout.qc_welcome);

        doLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(WelcomeActivity.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super keeps the back key from closing the screen, so the
        // user must agree or decline.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 禁止返回
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClickDisagree(final View view) {
        // The positive button carries no Runnable; only the negative one ends the game.
        QCAlertDialog.create(this, getString(R.string.qc_title_disagree_protocol_warn), getString(R.string.qc_desc_protocol_disagree_warning))
                .setPositiveBtn(getString(R.string.qc_btn_back_to_see), null)
                .setNegativeBtn(getString(R.string.qc_btn_exit_game), new Runnable() {
                    @Override
                    public void run() {
                        // 退出游戏
                        Activity act = WelcomeActivity.gameActivityRef.get();
                        // The weak reference may already be cleared, so the game activity is
                        // finished only when it still exists.
                        if (act != null){
                            act.finish();
                        }
                        WelcomeActivity.this.setResult(RESULT_CANCELED);
                        finish();

                        // 记得再调用Application的onTerminate()方法
                        WelcomeActivity.this.getApplication().onTerminate();
                        // System.exit(0) ends the whole process, so nothing placed after it would
                        // run.
                        System.exit(0);
                    }
                })
                .show();
    }

    public void onClickConfirm(final View view) {
		
		// Below Android 6.0 permissions are granted at install and checkSelfPermission and
		// requestPermissions do not exist, so consent finishes directly.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			// 版本低于6.0的不需要再请求权限
			finishWelcome();
			return;
		}
	
        // Every listed permission is checked here, optional ones included; only those not yet
        // granted are requested, and the answer arrives in onRequestPermissionsResult under
        // RC_WelcomePermission.
        List<String> permList = QCConfigManager.getGameSettingsInst().getPermissions();
        List<String> noPermList = new ArrayList<>();
        for (String perm : permList) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                noPermList.add(perm);
            }
        }
        // 权限都授权了就无需动态申请权限
        if (noPermList.size() == 0) {
            finishWelcome();
        } else {
            String[] perms = noPermList.toArray(new String[0]);
            requestPermissions(perms, SDKPubConst.RC_WelcomePermission);
        }
    }
	
    /**
     * Called from the permission dialog's confirm button; unlike onClickConfirm, it looks only at
     * required permissions.
     */
    private void requestRequiredPermissionsOrFinish() {
        List<String> permList = QCConfigManager.getGameSettingsInst().getRequiredPermissions();
        List<String> noPermList = new ArrayList<>();
        boolean requestAgain = true;
        for (String perm : permList) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                noPermList.add(perm);
                // shouldShowRequestPermissionRationale is false for a permission refused with
                // "don't ask again", and one such permission is enough to send the user to
                // settings: with two missing, one true and one false, the settings screen opens.
                if (!shouldShowRequestPermissionRationale(perm)) {
                    requestAgain = false;
                }
            }
        }
        // 全部权限授权完成
        if (noPermList.size() == 0) {
            finishWelcome();
        } else if (requestAgain) {
            // 重新请求权限
            String[] perms = noPermList.toArray(new String[0]);
            requestPermissions(perms, SDKPubConst.RC_WelcomePermission);
        } else {
            // 点击了拒绝不再弹出的权限，需要跳转到设置界面授权
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's request code is handled; other codes reach super only.
        if (SDKPubConst.RC_WelcomePermission == requestCode) {
            // 再次检验所有必须的权限
            List<String> requiredPermList = QCConfigManager.getGameSettingsInst().getRequiredPermissions();
            List<String> refusePermissions = new ArrayList<>();
            for (int i = 0; i < permissions.length; ++i) {
                // Only refusals of required permissions count, so a denied optional permission
                // still lets the welcome finish; permissions and grantResults share indices.
                if (requiredPermList.contains(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refusePermissions.add(permissions[i]);
                }
            }

            if (refusePermissions.size() == 0) {
                // 所有权限均授权
                finishWelcome();
            } else {
                // 还有权限未被授权
                List<String> permList = QCConfigManager.getGameSettingsInst().getPermissions();
                List<String> hintList = QCConfigManager.getGameSettingsInst().getPermissionHints();
                StringBuilder permHint = new StringBuilder();
                permHint.append(getString(R.string.qc_desc_permission_required));
                for (String perm : refusePermissions) {
                    // The hint lookup relies on the hint list being aligned by index with the full
                    // permission list; a refused permission absent from that list adds no hint.
                    int pos = permList.indexOf(perm);
                    if (pos != -1) {
                        permHint.append(hintList.get(pos));
                    }
                }
                permHint.append(getString(R.string.qc_desc_permission_goto_settings));

                QCAlertDialog.create(this, getString(R.string.qc_title_permission_required), permHint.toString())
                        .setPositiveBtn(getString(R.string.qc_btn_confirm), new Runnable() {
                            @Override
                            public void run() {
                                // Confirm retries: it rechecks the required permissions and then
                                // finishes, asks again or opens settings.
                                requestRequiredPermissionsOrFinish();
                            }
                        })
                        .setNegativeBtn(getString(R.string.qc_btn_exit_game), new Runnable() {
                            @Override
                            public void run() {
								// On API 16 to 20 finishAffinity closes this task's activities,
								// and from API 21 finishAndRemoveTask also removes the task; below
								// 16 neither runs and the exit alone ends the app.
								if (android.os.Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT 
									&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
									finishAffinity();
								}
								else if (android.os.Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT){
									finishAndRemoveTask();
								}
                                // 退出游戏
                                WelcomeActivity.this.getApplication().onTerminate();
                                System.exit(0);
                            }
                        })
                        .show();
            }
        }
    }

    private void finishWelcome(){
        // Storing the versions just accepted makes the next doLayout show the full welcome text
        // until the server raises any of the three versions.
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_svc_protocol", String.valueOf(
                QCConfigManager.getInstance().getServerConfigs().getSvcProtocolVer()));
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_privacy", String.valueOf(
                QCConfigManager.getInstance().getServerConfigs().getPrivacyProtocolVer()));
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_children_privacy", String.valueOf(
                QCConfigManager.getInstance().getServerConfigs().getChildrenVersion()));

        // The welcome is finished before the callback is sent, so the callback runs with this
        // screen already closing.
        ActivityUtil.finishActivity(WelcomeActivity.this);
        // 点击完同意按钮回调
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncPrivacy, SDKPubConst.ResultSuccess, "{}");

        // With "checkOnly" set, the flow ends after the consent callback; OAID and auto-login run
        // only for a normal start.
        if (getIntent().getBooleanExtra("checkOnly", false)) {
            return;
        }
        // gameActivityRef.get() may return null here, and that value is passed on as is.
        QCPlatformEx.getInstance().tryGetOAID(WelcomeActivity.gameActivityRef.get());
        if (QCConfigManager.getGameSettingsInst().isLoginAfterInit()){
            QCPlatform.getInstance().login(null);
        }
    }
}
