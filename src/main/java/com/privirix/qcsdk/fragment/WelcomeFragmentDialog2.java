/*
 * Shows a non-cancelable agreement dialog that either welcomes a first-time user or, when the
 * server reports a newer service, privacy or children's protocol version than the stored ones,
 * asks the user to read the updated terms. Confirming requests any configured permissions not yet
 * granted. Once every required one is granted, finishWelcome stores the three agreed versions,
 * reports init success and dismisses; doLayout compares against those stored versions on later
 * runs. Declining opens a warning whose exit button ends the activity and the process. Denied
 * required permissions lead to a hint dialog that asks again or opens the app's settings page.
 */
package com.privirix.qcsdk.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.util.PersistentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 第一次运行的进入界面,用户同意协议后可以进行登陆，使用DialogFragment实现。
 */
public class WelcomeFragmentDialog2 extends DialogFragment {
    private static final String TAG = "WelcomeFragmentDialog2";
    /**
     * Read from the "checkOnly" argument in onCreateView; it stays false when there are no
     * arguments or the key is absent. When true, finishWelcome stops after dismissing and skips
     * the OAID and auto-login steps.
     */
    private boolean mCheckOnly = false;

    private Button mBtnCancel;
    private Button mBtnOk;

    /**
     * Set in onAttach. Used as the context for alert dialogs and permission checks, and as the
     * activity finished on exit.
     */
    private Activity mActivity = null;

    /**
     * Sets no arguments, so a dialog built here runs with mCheckOnly false unless the caller adds
     * a Bundle before showing it.
     */
    public static WelcomeFragmentDialog2 newInstance() {
        return new WelcomeFragmentDialog2();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Arguments are read here rather than in onCreate, so they are re-read each time the view
        // is rebuilt.
        if (getArguments() != null) {
            mCheckOnly = getArguments().getBoolean("checkOnly");
        }

        Dialog dialog = getDialog();
        // Together with the back-key listener below, these calls leave the Ok and Cancel buttons
        // as the only ways out of the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // The title feature has to be requested before the dialog gets its content view, which
        // DialogFragment sets only after onCreateView returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so it neither cancels the dialog nor
                // reaches the activity. Every other key is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });

        // No parent is given, so the root's XML layout params are not applied; the window size is
        // set in onStart instead.
        View view = inflater.inflate(R.layout.qc_welcome_dialog, null);

        // 横屏情况下处理一下布局
        LinearLayout clauseLayout = view.findViewById(R.id.clauseLayout);
        // The cast assumes clauseLayout sits directly inside a RelativeLayout in
        // qc_welcome_dialog.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clauseLayout.getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        float w = getActivity().getResources().getDimension(R.dimen.qc_welcome_width);
        // Caps the clause block at 85% of the screen width, matching the window width set in
        // onStart. Example: on a 1080-pixel-wide display the cap is 918, so a qc_welcome_width of
        // 1000 px is narrowed to 918, while 800 px is left as is.
        float max_w = (float) (0.85 * display.getWidth());
        if (w > (0.85 * display.getWidth())) {
            params.width = (int) max_w;
            clauseLayout.setLayoutParams(params);
        }

        mBtnCancel = view.findViewById(R.id.btn_welcome_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisagreeClick();
            }
        });

        mBtnOk = view.findViewById(R.id.btn_welcome_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // By onStart the dialog has its content view, which is why doLayout, and its
        // getDialog().findViewById lookups, run here and not in onCreateView.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) (0.85 * display.getWidth());
                // The window spans the full height and 85% of the width. The transparent
                // background lets the inflated layout draw its own frame.
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }

        doLayout();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the text after a rotation or other configuration change; the window size set in
        // onStart is not recomputed here.
        doLayout();
    }

    public void onDisagreeClick() {
        // Cancel does not close the dialog directly. Its "back to see" button has no action, so
        // the agreement dialog stays up, and only the exit button leaves.
        QCAlertDialog.create(mActivity,
                        getString(R.string.qc_title_disagree_protocol_warn),
                        getString(R.string.qc_desc_protocol_disagree_warning))
                .setPositiveBtn(getString(R.string.qc_btn_back_to_see), null)
                .setNegativeBtn(getString(R.string.qc_btn_exit_game), new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            mActivity.setResult(Activity.RESULT_CANCELED);
                            mActivity.finish();
                        }
                        // Runs even when mActivity is null, so the process is ended either way.
                        System.exit(0);
                    }
                })
                .show();
    }

    public void onConfirmClick() {
        // Below Android 6.0 permissions are granted at install time, so agreement finishes at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishWelcome();
        }
        else {
            final List<String> permissions = QCConfigManager.getGameSettingsInst().getPermissions();

            // Only ungranted permissions are requested. Example: if the configured list is [A, B]
            // and A is already granted, only B is requested. If none is missing, no request is
            // made and the flow ends here.
            List<String> requests = new ArrayList<>();
            for(String p : permissions) {
                if(mActivity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    requests.add(p);
                }
            }

            if(requests.size() == 0) {
                finishWelcome();
            }
            else {
                requestPermissions(requests.toArray(new String[0]), SDKPubConst.RC_WelcomePermission);
            }
        }

        // Sent on every confirm click, after finishWelcome or the permission request has been
        // started, so the privacy callback does not wait for the permission result.
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncPrivacy, SDKPubConst.ResultSuccess, "{}");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult:requestCode = " + requestCode +
                ", permissions = " + Arrays.toString(permissions) + ", grantResults = " + Arrays.toString(grantResults));

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only denials of permissions in the required list block progress; optional ones can be
        // refused freely. An empty result array leaves the list empty and goes straight to
        // finishWelcome.
        if(SDKPubConst.RC_WelcomePermission == requestCode) {
            final List<String> permissionsRequired = QCConfigManager.getGameSettingsInst().getRequiredPermissions();

            List<String> missingPermissions = new ArrayList<>();
            for(int i = 0; i < permissions.length; i++) {
                if(permissionsRequired.contains(permissions[i])) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permissions[i]);
                    }
                }
            }

            if(missingPermissions.size() == 0) {
                finishWelcome();
            }
            else {
                final List<String> permissionList = QCConfigManager.getGameSettingsInst().getPermissions();
                final List<String> hintList = QCConfigManager.getGameSettingsInst().getPermissionHints();

                // The message is built as: intro text, then the hint for each missing permission,
                // then the go-to-settings text. Hints are matched by index, so getPermissions and
                // getPermissionHints are parallel lists. Example: permissions [A, B] with hints
                // [hA, hB] and missing [B] appends only hB.
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.qc_desc_permission_required));
                for(String p : missingPermissions) {
                    int idx = permissionList.indexOf(p);
                    // A missing permission that is not in the configured list adds no hint but is
                    // still counted as missing.
                    if(idx != -1) {
                        sb.append(hintList.get(idx));
                    }
                }
                sb.append(getString(R.string.qc_desc_permission_goto_settings));

                QCAlertDialog.create(mActivity,
                                getString(R.string.qc_title_permission_required),
                                sb.toString())
                        .setPositiveBtn(getString(R.string.qc_btn_confirm), new Runnable() {
                            @Override
                            public void run() {
                                // Confirming does not finish here; it re-checks the required
                                // permissions and either asks again, opens settings, or finishes
                                // if they are now granted.
                                requestRequiredPermissionsOrFinish();
                            }
                        })
                        .setNegativeBtn(getString(R.string.qc_btn_exit_game), new Runnable() {
                            @Override
                            public void run() {
                                mActivity.finish();
                                System.exit(0);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * 重新申请未授予的必要权限；若其中有权限不能再弹窗申请（如选择了“禁止后不再询问”），
     * 则跳转到应用详情页面，让用户手动开启权限。
     */
    private void requestRequiredPermissionsOrFinish() {
        final List<String> permissions = QCConfigManager.getGameSettingsInst().getRequiredPermissions();

        List<String> permissionsNeedRequest = new ArrayList<>();
        // A single permission that can no longer be prompted is enough to send the user to the
        // settings page, even if others could still be asked for.
        boolean canAskPermissionNow = true;
        for (String permission : permissions) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeedRequest.add(permission);

                if (!shouldShowRequestPermissionRationale(permission)) {
                    canAskPermissionNow = false;
                }
            }
        }

        // Returning with all required permissions granted, for example after granting them in
        // settings, completes the welcome flow.
        if (permissionsNeedRequest.size() == 0) {
            finishWelcome();
        }
        else if (canAskPermissionNow) {
            // Reuses the same request code, so the result comes back through
            // onRequestPermissionsResult and the hint dialog repeats while required permissions
            // are still missing.
            requestPermissions(permissionsNeedRequest.toArray(new String[0]), SDKPubConst.RC_WelcomePermission);
        }
        else {
            // Opens this app's details screen in system settings; the fragment does not finish in
            // this branch.
            Uri packageUri = Uri.parse("package:" + mActivity.getPackageName());
            Intent detailIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            startActivity(detailIntent);
        }
    }

    /**
     * Stores each version as the decimal string of an int, which doLayout parses back with
     * Integer.parseInt. Once saved, the stored versions equal the server's, so doLayout shows the
     * welcome text rather than the update text until the server raises a version.
     */
    private void finishWelcome() {
        // 保存用户当前确认协议的版本号
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_svc_protocol",
                String.valueOf(QCConfigManager.getInstance().getServerConfigs().getSvcProtocolVer()));
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_privacy",
                String.valueOf(QCConfigManager.getInstance().getServerConfigs().getPrivacyProtocolVer()));
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_children_privacy",
                String.valueOf(QCConfigManager.getInstance().getServerConfigs().getChildrenVersion()));

        // The init callback and dismiss come before the mCheckOnly check, so callers are notified
        // in both modes.
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncInit, SDKPubConst.ResultSuccess, null);
        getDialog().dismiss();

        // The FuncInit callback and the dismiss happen in both modes. Only the follow-up work
        // depends on mCheckOnly.
        if (mCheckOnly) {
            return;
        }

        QCPlatformEx.getInstance().tryGetOAID(mActivity);

        // Login is started with a null argument only when the game settings ask for login right
        // after init.
        if (QCConfigManager.getGameSettingsInst().isLoginAfterInit()) {
            QCPlatform.getInstance().login(null);
        }
    }

    // 根据已同意的协议版本设置对话框文本，在onStart()和配置变化时调用
    private void doLayout() {
        // Depends on the dialog's content view being set, so it is called from onStart and
        // onConfigurationChanged, not earlier.
        TextView welcomeTextView = getDialog().findViewById(R.id.welcome_clause_text);
        final String agree_svc_ver = PersistentUtil.getInstance().getPersistentValue("welcome_agree_svc_protocol");
        final String agree_priv_ver = PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy");
        final String agree_child_ver = PersistentUtil.getInstance().getPersistentValue("welcome_agree_children_privacy");

        boolean protocolUpgrade = false;
        // If any one of the three stored values is empty, the dialog treats the user as never
        // having agreed and shows the first-time text.
        if (TextUtils.isEmpty(agree_svc_ver) || TextUtils.isEmpty(agree_priv_ver) || TextUtils.isEmpty(agree_child_ver)) {
            // 为空则表示尚未同意过协议
        }
        else {
            final int agree_svc_v = Integer.parseInt(agree_svc_ver);
            final int agree_priv_v = Integer.parseInt(agree_priv_ver);
            final int agree_child_v = Integer.parseInt(agree_child_ver);

            final int svc_v = QCConfigManager.getInstance().getServerConfigs().getSvcProtocolVer();
            final int priv_v = QCConfigManager.getInstance().getServerConfigs().getPrivacyProtocolVer();
            final int child_v = QCConfigManager.getInstance().getServerConfigs().getChildrenVersion();

            // An upgrade is flagged when any single server version is newer. Example: stored "3",
            // "2", "1" against server 4, 2, 1 gives 3 < 4, so the update text is shown. Equal or
            // lower server versions keep the welcome text.
            if (agree_svc_v < svc_v || agree_priv_v < priv_v || agree_child_v < child_v) {
                protocolUpgrade = true;
            }
        }

        if (protocolUpgrade) {
            // 更新协议的话，直接显示强制用户阅读页面
            TextView titleView = getDialog().findViewById(R.id.welcome_title_text);
            titleView.setText(R.string.qc_title_protocol_update);

            welcomeTextView.setText(R.string.qc_desc_protocol_update);
            // The link movement method makes the URL spans in the resource text clickable. The
            // Spannable check below guards the span rewrite rather than assuming the text type.
            welcomeTextView.setMovementMethod(LinkMovementMethod.getInstance());

            if (welcomeTextView.getText() instanceof Spannable) {
                Spannable spannable = (Spannable) welcomeTextView.getText();
                URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    int start = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(span);
                    spannable.removeSpan(span);
                    // Each link keeps its URL and its exact start and end but is redrawn without
                    // an underline. Flags 0 are used when re-adding the span.
                    span = new URLSpanNoUnderline(span.getURL());
                    spannable.setSpan(span, start, end, 0);
                }
                welcomeTextView.setText(spannable);
            }
        }
        else {
            welcomeTextView.setText(R.string.qc_desc_welcome1);

            QCConfigManager.getGameSettingsInst().getPermissions();

            // Registers the phone-state permission with its hint before the hints are read, so the
            // appended list includes it.
            QCConfigManager.getGameSettingsInst().addDefaultPermissionAndHint(
                    Manifest.permission.READ_PHONE_STATE,
                    getString(R.string.qc_desc_permission_hint_phone_state)
            );
            // 取最新的一次权限描述信息
            final List<String> permissionHints = QCConfigManager.getGameSettingsInst().getPermissionHints();
            for (int idx = 0; idx < permissionHints.size(); idx++) {
                // Hints are appended in list order, straight after the welcome1 text and with no
                // separator added here.
                welcomeTextView.append(permissionHints.get(idx));
            }

            // getText rather than getString keeps the resource's styling, including the link spans
            // that the loop below rewrites.
            welcomeTextView.append(getText(R.string.qc_desc_welcome2));
            welcomeTextView.setMovementMethod(LinkMovementMethod.getInstance());
            if (welcomeTextView.getText() instanceof Spannable) {
                Spannable spannable = (Spannable) welcomeTextView.getText();
                URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    int start = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(span);
                    spannable.removeSpan(span);
                    span = new URLSpanNoUnderline(span.getURL());
                    spannable.setSpan(span, start, end, 0);
                }
                welcomeTextView.setText(spannable);
            }
        }
    }

    /**
     * Inner (non-static) class so updateDrawState can read colors through the fragment's
     * getResources().
     */
    private class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        //去掉下划线
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            // Overrides the default link color set by super.updateDrawState with the SDK's
            // hyperlink color, so links keep a distinct color without the underline.
            ds.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
        }

    }
}
