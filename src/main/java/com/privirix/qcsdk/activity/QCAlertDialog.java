/*
 * Wraps an AlertDialog around the qc_dialog_alert layout with a title, a message and one or two
 * buttons. It is built by chaining calls: create, then optional setPositiveBtn and setNegativeBtn,
 * then show. Until setNegativeBtn succeeds the dialog stays in single-button mode, where show
 * supplies a default confirm button and hides the cancel one. The activity is held only weakly; if
 * it is gone or finishing when show runs, the message appears as a toast instead. Dismissing the
 * dialog restores full-screen mode on that activity.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.util.ActivityUtil;

import java.lang.ref.WeakReference;

public class QCAlertDialog {
    private View dialogView;
    private AlertDialog alertDialog;
    /**
     * Weak so a pending dialog does not keep a closed activity alive; create replaces this empty
     * reference.
     */
    private WeakReference<Activity> dialogActivity = new WeakReference<>(null);
    private Button confirmBtn, cancelBtn;
    /**
     * Stays true until setNegativeBtn finds the cancel button; show reads it to choose between one
     * and two buttons.
     */
    private boolean singleBtn = true;
    /**
     * Kept as passed, possibly null or empty, to serve as the toast text when the dialog cannot be
     * shown.
     */
    private String message;

    private QCAlertDialog() {

    }

    /**
     * Returns null when activity is null or the layout cannot be inflated, so callers that chain
     * calls need a live activity. An empty title or message is shown as empty text, and the
     * message is logged at warn level.
     */
    public static QCAlertDialog create(final Activity activity, String title, String msg) {
        if (null == activity) {
            return null;
        }

        View dialogView = activity.getLayoutInflater().inflate(R.layout.qc_dialog_alert, null);
        if (null == dialogView) {
            return null;
        }

        TextView titleTv = dialogView.findViewById(R.id.alert_title);
        titleTv.setText(TextUtils.isEmpty(title) ? "" : title);

        TextView contentTv = dialogView.findViewById(R.id.content_text);
        contentTv.setText(TextUtils.isEmpty(msg) ? "" : msg);

        Log.w("Alert", TextUtils.isEmpty(msg) ? "" : msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The back key and taps outside cannot close it; only the buttons dismiss or cancel it.
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // cancel also ends in onDismiss, so either button returns the activity to
                // full-screen mode.
                ActivityUtil.fullScreenMode(activity);
            }
        });

        QCAlertDialog dlg = new QCAlertDialog();
        dlg.alertDialog = alertDialog;
        dlg.dialogView = dialogView;
        dlg.dialogActivity = new WeakReference<>(activity);
        dlg.message = msg;
        return dlg;
    }

    public QCAlertDialog setPositiveBtn(String text, final Runnable callback) {
        // The view is looked up on every call, so calling again only replaces the text and the
        // listener.
        confirmBtn = dialogView.findViewById(R.id.btn_confirm);

        if (null == confirmBtn) {
            return this;
        } else {
            confirmBtn.setText(TextUtils.isEmpty(text) ? CtxUtil.getLocalizedString(R.string.qc_btn_confirm) : text);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the callback runs, so a callback that opens
                    // another dialog or finishes the activity runs after this one is gone.
                    alertDialog.dismiss();
                    if (null != callback) {
                        callback.run();
                    }
                }
            });
        }
        return this;
    }

    public QCAlertDialog setNegativeBtn(String text, final Runnable callback) {
        cancelBtn = dialogView.findViewById(R.id.btn_disagree);

        if (null == cancelBtn) {
            return this;
        } else {
            cancelBtn.setText(TextUtils.isEmpty(text) ? CtxUtil.getLocalizedString(R.string.qc_btn_cancel) : text);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel is used here rather than dismiss, but both reach the dismiss listener
                    // set in create.
                    alertDialog.cancel();
                    if (null != callback) {
                        callback.run();
                    }
                }
            });
        }

        // Reached only when the cancel button exists, so a layout without it keeps single-button
        // mode.
        singleBtn = false;
        return this;
    }

    public void show() {
        if (singleBtn) {
            if (null == confirmBtn) {
                // Adds the default localized confirm text and a listener that only dismisses.
                setPositiveBtn(null, null);
            }
            confirmBtn.setBackgroundResource(R.drawable.qc_drawable_dialog_green_btn);

            // Looked up here because setNegativeBtn was never called in single-button mode.
            cancelBtn = dialogView.findViewById(R.id.btn_disagree);
            if (null != cancelBtn) {
                cancelBtn.setVisibility(View.GONE);
            }
        }

        try {
            // Checked when showing, not at creation, because the activity may have finished while
            // the dialog was being built.
            if (null == dialogActivity.get() || dialogActivity.get().isFinishing()) {
                CtxUtil.showToast(message, true);
            }else {
                alertDialog.show();
                // The content is set after show because the dialog builds its own layout on first
                // show, which would replace a view set earlier.
                alertDialog.setContentView(dialogView);

                // Display cutouts and layoutInDisplayCutoutMode exist from API 28. The flags
                // extend the dialog into the cutout and hide the system bars, matching the
                // full-screen activity behind it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                    Window window = alertDialog.getWindow();
                    if(window != null){
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        window.setAttributes(lp);
                        View decorView = window.getDecorView();
                        int systemUiVisibility = decorView.getSystemUiVisibility();
                        systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        decorView.setSystemUiVisibility(systemUiVisibility);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while showing is only logged, and the dialog is not shown.
            e.printStackTrace();
        }
    }

    /**
     * Unlike create, empty values leave the current text unchanged instead of clearing it.
     */
    public void setTitleAndMsg(String title, String msg){
        TextView titleTv = dialogView.findViewById(R.id.alert_title);

        if(null != titleTv && !TextUtils.isEmpty(title)){
            titleTv.setText(title);
        }

        TextView contentTv = dialogView.findViewById(R.id.content_text);

        if(null != contentTv && !TextUtils.isEmpty(msg)){
            contentTv.setText(msg);
        }
    }
}
