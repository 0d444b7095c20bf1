/*
 * Shows a consent dialog for the service, privacy and children's protocols, then runs the runtime
 * permission flow once the user agrees. onCreateView reads the launch arguments, inflates the
 * layout and wires both buttons. onStart and onConfigurationChanged size the window and content,
 * then call doLayout to build the clause text. Agreeing goes through onConfirmClick to a
 * permission request handled in onRequestPermissionsResult, which may loop through
 * requestRequiredPermissionsOrFinish. finishWelcome stores the accepted protocol versions and
 * reports success to the platform, while disagreeing offers to go back or exit the process.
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
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.util.PersistentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WelcomeFragmentDialog extends DialogFragment {
    private static final String TAG = "WelcomeFragmentDialog";
    private Button mBtnCancel;
    private Button mBtnOk;
	/**
	 * Copied from the arguments bundle and only echoed back in the result Intent built by
	 * finishWelcome.
	 */
	private boolean mCheckOnly = false; //当active时，是否检查更新
    /**
     * Opaque caller data, taken from the arguments and returned unchanged in the result Intent.
     */
    private String params = null;
    private boolean isInit = false;

    /**
     * Set in onAttach and used as the context for alert dialogs, permission checks, finishing, and
     * the platform result callback.
     */
    private Activity mActivity = null;
    /**
     * Orientation recorded once in onCreateView; onConfigurationChanged compares the new
     * orientation against it to tell whether the screen now differs from the one at creation.
     */
    private boolean PORTRAIT = false;//默认横屏

    /**
     * Returns an instance without an arguments bundle, so unless the caller sets one, checkOnly
     * and isInit stay false and params stays null.
     */
    public static WelcomeFragmentDialog newInstance() {
		WelcomeFragmentDialog dialog = new WelcomeFragmentDialog();
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);

		this.mActivity = activity;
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

		// Arguments are optional; when absent the three fields keep their defaults.
		if (getArguments() != null) {
			mCheckOnly = getArguments().getBoolean("checkOnly", false);
			params = getArguments().getString("params");
			isInit = getArguments().getBoolean("isInit");
		}

		Dialog dialog = getDialog();
		dialog.setCanceledOnTouchOutside(false); //外部是否可接触，是否可消失
		dialog.setCancelable(false); //是否可以取消
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题

        // Returning true consumes the back key, so together with setCancelable(false) only the two
        // buttons can close the dialog.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // 屏蔽返回键
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    return true;
                }else {
                    return false;
                }
            }
        });
        View view = inflater.inflate(R.layout.qc_welcome_dialog, null);

        LinearLayout clauseLayout = view.findViewById(R.id.clauseLayout);

        // The cast requires clauseLayout's parent in the layout to be a RelativeLayout; its width
        // is narrowed below.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) clauseLayout.getLayoutParams();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        float width1 = getActivity().getResources().getDimension(R.dimen.qc_welcome_width);
        // Equal width and height count as portrait, because only a strictly wider display is
        // treated as landscape.
        if(display.getWidth() > display.getHeight()){
            //横屏
            PORTRAIT = false;
        }else{
            PORTRAIT = true;
        }

        // Width is capped only when the dimension resource is wider than 85% of the display; for
        // example, a 1000px display with a 900px resource gives 850px, while a 700px resource
        // keeps the layout's own width.
        if(width1 > (display.getWidth() * 0.85)) {
            layoutParams.width = (int)(float)(display.getWidth() * 0.85);
            clauseLayout.setLayoutParams(layoutParams);
        }

	    mBtnCancel = (Button) view.findViewById(R.id.btn_welcome_cancel);
	    // Disagree opens a warning instead of closing the dialog directly.
	    mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisagreeClick();
            }
        });

            mBtnOk = (Button) view.findViewById(R.id.btn_welcome_ok);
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
		// The window is set to 85% of display width, full height and centered, with a transparent
		// background so only the inflated layout draws; for example, a 1920px-wide display gives
		// 1632px.
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = (int)(display.getWidth() * 0.85);
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); //背景透明设置
	    }
    }

	    // Runs on every start, so the clause text is rebuilt from the current stored and server
	    // versions each time.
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

        // The window width is recomputed for the rotated display, and the height stays
        // MATCH_PARENT unless the orientation now differs from the one at creation.
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = (int) (display.getWidth() * 0.85);
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

                // Example: created in landscape and rotated to portrait, the height becomes 70% of
                // display height; created in portrait and rotated to landscape, it becomes 85%;
                // rotating back to the creation orientation restores MATCH_PARENT.
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    //竖屏
                    if(!PORTRAIT){
                        lp.height = (int) (display.getHeight() * 0.7);//屏幕高度的70%
                    }
                } else {
                    //横屏
                    if(PORTRAIT){
                        lp.height = (int) (display.getHeight() * 0.85);//屏幕高度的85%
                    }
                }
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);

                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); //背景透明设置
            }
            //横竖屏切换时调整弹出框内容宽度
            LinearLayout clauseLayout = (LinearLayout) getDialog().findViewById(R.id.clauseLayout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) clauseLayout.getLayoutParams();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            float width1 = getActivity().getResources().getDimension(R.dimen.qc_welcome_width);
            float width2 = getActivity().getResources().getDimension(R.dimen.qc_welcome_width2);
            float width3 = getActivity().getResources().getDimension(R.dimen.qc_welcome_width3);

            if(width1 > (display.getWidth() * 0.85)) {
                layoutParams.width = (int)(float)(display.getWidth() * 0.85);
            }else{
                layoutParams.width = (int) width1;
            }

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                //竖屏
                if(!PORTRAIT){
                    if(width2 > (display.getWidth() * 0.85)) {
                        layoutParams.width = (int)(float)(display.getWidth() * 0.85);
                    }else{
                        layoutParams.width = (int) width2;
                    }
                }
            } else {
                //横屏
                if(PORTRAIT){
                    if(width3 > (display.getWidth() * 0.85)) {
                        layoutParams.width = (int)(float)(display.getWidth() * 0.85);
                    }else{
                        layoutParams.width = (int) width3;
                    }
                }
            }

            clauseLayout.setLayoutParams(layoutParams);
        }
        // Rebuilds the clause text after the window and content sizes change.
        doLayout(); //初始化显示操作
    }


    /**
     * Passing null as the positive action just closes the warning and leaves the welcome dialog
     * showing. The exit action cancels the activity result, finishes it if still attached, then
     * ends the whole process with System.exit(0).
     */
    public void onDisagreeClick(){
        QCAlertDialog.create(mActivity, getString(R.string.qc_title_disagree_protocol_warn), getString(R.string.qc_desc_protocol_disagree_warning))
                .setPositiveBtn(getString(R.string.qc_btn_back_to_see), null)
                .setNegativeBtn(getString(R.string.qc_btn_exit_game), new Runnable() {
            @Override
            public void run() {
                if (mActivity != null) {
                    mActivity.setResult(Activity.RESULT_CANCELED);
                    mActivity.finish();
                }
                System.exit(0);
            }
        }).show();
    }

    public void onConfirmClick(){
        // Below API 23, permissions are granted at install time, so agreement completes at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishWelcome();
        } else {
            List<String> permissions = QCConfigManager.getGameSettingsInst().getPermissions();
            List<String> needRequestedPermissions = new ArrayList<>();
            // Only configured permissions that are not yet granted are requested; if all are
            // granted, finishWelcome runs without a prompt.
            for (String permission : permissions) {
                if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    needRequestedPermissions.add(permission);
                }
            }

            if (needRequestedPermissions.size() == 0) {
                finishWelcome();
            } else {
                // Because the fragment's own requestPermissions is used, the result comes back to
                // this fragment's onRequestPermissionsResult under RC_WelcomePermission.
                requestPermissions(needRequestedPermissions.toArray(new String[0]), SDKPubConst.RC_WelcomePermission);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult:requestCode = " + requestCode +
                ", permissions = " + Arrays.toString(permissions) +
                ", grantResults = " + Arrays.toString(grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only permissions listed as required block progress, and denied optional ones are
        // ignored. For example, with camera optional and storage required, denying both leaves
        // deniedPermissions as just storage. Empty result arrays add nothing, so finishWelcome
        // runs.
        if (SDKPubConst.RC_WelcomePermission == requestCode) {
            List<String> requiredPermissions = QCConfigManager.getGameSettingsInst().getRequiredPermissions();
            List<String> deniedPermissions = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (requiredPermissions.contains(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (deniedPermissions.size() == 0) {
                finishWelcome();
            } else {
                // Each denied permission's hint is found by its index in getPermissions() and read
                // at the same index in getPermissionHints(). A denied permission missing from that
                // list adds no hint between the lead text and the settings text.
                List<String> permissionArr = QCConfigManager.getGameSettingsInst().getPermissions();
                List<String> permissionHints = QCConfigManager.getGameSettingsInst().getPermissionHints();
                StringBuilder msgBuilder = new StringBuilder();
                msgBuilder.append(getString(R.string.qc_desc_permission_required));
                for (String dp : deniedPermissions) {
                    int idx = permissionArr.indexOf(dp);
                    if (idx != -1) {
                        String hint = permissionHints.get(idx);
                        msgBuilder.append(hint);
                    }
                }
                msgBuilder.append(getString(R.string.qc_desc_permission_goto_settings));
                // Confirm retries through requestRequiredPermissionsOrFinish, and exit finishes
                // the activity and ends the process.
                QCAlertDialog.create(mActivity, getString(R.string.qc_title_permission_required), msgBuilder.toString())
                        .setPositiveBtn(getString(R.string.qc_btn_confirm), new Runnable() {
                            @Override
                            public void run() {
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
     * Only required permissions are checked again. The flag starts true and turns false as soon as
     * any missing permission has no rationale to show, which after a denial means the system will
     * no longer prompt, so the app settings page is opened instead.
     */
    private void requestRequiredPermissionsOrFinish() {
        List<String> requiredPermissions = QCConfigManager.getGameSettingsInst().getRequiredPermissions();
        List<String> needRequestPermissions = new ArrayList<>();
        boolean hasPermissionDeniedOnce = true;
        for (String permission : requiredPermissions) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
                if (!shouldShowRequestPermissionRationale(permission)) {
                    hasPermissionDeniedOnce = false;
                }
            }
        }

        // Example: two required permissions missing, both with a rationale, are requested again;
        // if either lacks one, the settings page opens instead.
        if (needRequestPermissions.size() == 0) {
            finishWelcome();
        } else if (hasPermissionDeniedOnce) {
            requestPermissions(needRequestPermissions.toArray(new String[0]), SDKPubConst.RC_WelcomePermission);
        } else {
            // 用户已选择不再询问，跳转到应用设置页
            Uri packageURI = Uri.parse("package:" + mActivity.getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }
    }

    private void finishWelcome() {
        // The three protocol versions served now are stored so that doLayout can later tell
        // whether the server has published newer ones.
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_need_show", String.valueOf(1));
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_svc_protocol", String.valueOf(QCConfigManager.getInstance().getServerConfigs().getSvcProtocolVer()));
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_privacy", String.valueOf(QCConfigManager.getInstance().getServerConfigs().getPrivacyProtocolVer()));
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_children_privacy", String.valueOf(QCConfigManager.getInstance().getServerConfigs().getChildrenVersion()));
        // After dismissing, the launch arguments are echoed in an Intent and delivered to
        // QCPlatformEx.onActivityResult under RC_WelcomePrivacy with RESULT_OK, followed by a
        // success callback carrying an empty JSON object.
        getDialog().dismiss();

        Intent data = new Intent();
        data.putExtra("params", params);
        data.putExtra("isInit", isInit);
        data.putExtra("mCheckOnly", mCheckOnly);
        data.putExtra("welcome_agree_privacy", true);
        QCPlatformEx.getInstance().onActivityResult(mActivity, SDKPubConst.RC_WelcomePrivacy, Activity.RESULT_OK, data);
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncPrivacy, SDKPubConst.ResultSuccess, "{}");
    }

//	隐私协议文本显示
	private void doLayout()
	{
	    // The update notice is shown only when all three stored versions exist and at least one is
	    // lower than the server's. For example, a stored privacy version of 2 against a server
	    // value of 3 selects it. A first launch with nothing stored gets the full welcome text.
	    TextView clauseText = getDialog().findViewById(R.id.welcome_clause_text);
	    String svcProtocolVer = PersistentUtil.getInstance().getPersistentValue("welcome_agree_svc_protocol");
        String privacyProtocolVer = PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy");
        String childrenProtocolVer = PersistentUtil.getInstance().getPersistentValue("welcome_agree_children_privacy");
	    if(!TextUtils.isEmpty(svcProtocolVer) &&
                !TextUtils.isEmpty(privacyProtocolVer) &&
                !TextUtils.isEmpty(childrenProtocolVer) &&
                (Integer.parseInt(svcProtocolVer) <QCConfigManager.getInstance().getServerConfigs().getSvcProtocolVer() ||
                Integer.parseInt(privacyProtocolVer) < QCConfigManager.getInstance().getServerConfigs().getPrivacyProtocolVer() ||
                Integer.parseInt(childrenProtocolVer) < QCConfigManager.getInstance().getServerConfigs().getChildrenVersion())) {
            ((TextView)getDialog().findViewById(R.id.welcome_title_text)).setText(R.string.qc_title_protocol_update);
            clauseText.setText(R.string.qc_desc_protocol_update);
            // LinkMovementMethod makes the links tappable. Each URLSpan is then replaced by a
            // URLSpanNoUnderline with the same URL and range, so links stay clickable but are
            // drawn without an underline in the hyperlink color.
            clauseText.setMovementMethod(LinkMovementMethod.getInstance());
            // Spans can only be swapped in place when the displayed text is Spannable; otherwise
            // the text is left as set.
            if (clauseText.getText() instanceof Spannable) {
                Spannable spannableText = (Spannable) clauseText.getText();
                URLSpan[] spans = spannableText.getSpans(0, spannableText.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    int st = spannableText.getSpanStart(span);
                    int ed = spannableText.getSpanEnd(span);
                    spannableText.removeSpan(span);
                    spannableText.setSpan(new URLSpanNoUnderline(span.getURL()), st, ed, 0);
                }
                // Setting the edited text again makes the view pick up the replaced spans.
                clauseText.setText(spannableText);
            }
        } else {
            // Builds base text, then every permission hint in list order, then closing text.
            clauseText.setText(R.string.qc_desc_welcome1);
            QCConfigManager.getGameSettingsInst().getPermissions();
            // Called before getPermissionHints, so anything it registers is read by the loop that
            // follows.
            QCConfigManager.getGameSettingsInst().addDefaultPermissionAndHint(Manifest.permission.READ_PHONE_STATE, getString(R.string.qc_desc_permission_hint_phone_state));
            List<String> hints = QCConfigManager.getGameSettingsInst().getPermissionHints();
            for (int i = 0; i < hints.size(); i++) {
                clauseText.append(hints.get(i));
            }
            // getText keeps the resource's styled link spans, which getString would drop, so the
            // span rewrite below has links to restyle.
            clauseText.append(getText(R.string.qc_desc_welcome2));
            clauseText.setMovementMethod(LinkMovementMethod.getInstance());
            if (clauseText.getText() instanceof Spannable) {
                Spannable spannableText = (Spannable) clauseText.getText();
                URLSpan[] spans = spannableText.getSpans(0, spannableText.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    int st = spannableText.getSpanStart(span);
                    int ed = spannableText.getSpanEnd(span);
                    spannableText.removeSpan(span);
                    spannableText.setSpan(new URLSpanNoUnderline(span.getURL()), st, ed, 0);
                }
                clauseText.setText(spannableText);
            }
        }
    }

    /**
     * Declared non-static so it can use the fragment's getResources. updateDrawState keeps the
     * base link styling, then turns off the underline and applies the hyperlink color.
     */
    private class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            tp.setUnderlineText(false);
            tp.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
        }
    }
}
