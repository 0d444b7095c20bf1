/*
 * Base for the SDK's full-screen activities. It reapplies immersive mode on every resume and on
 * taps on blank space, and keeps the framework's default back-key action from running. From API 28
 * it also lets content draw into the display cutout, while moving the back button and logo clear
 * of it.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.privirix.qcsdk.util.ActivityUtil;

public class QCBaseActivity extends Activity {
    /**
     * For the back key super is skipped, so the framework's default back action does not run and
     * screens close through onClickBackButton instead. Other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtil.fullScreenMode(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) adjustCutout();
    }

    /**
     * Hides the soft keyboard for the tapped view's window, then reapplies full-screen mode.
     */
    public void onClickBlank(View v){
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
        }

        ActivityUtil.fullScreenMode(this);
    }

    /**
     * Default back action; PayActivity and RealNameActivity override it to report results or to
     * block leaving.
     */
    public void onClickBackButton(View v){
        ActivityUtil.finishBaseActivity(this);
    }

    /**
     * Runs on every resume from API 28 on. Each call sets the listeners again, replacing the
     * previous ones.
     */
    protected void adjustCutout(){
        View btnBack = findViewById(R.id.btnBack);
        if(btnBack != null){
            btnBack.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if(cutout != null){
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // The margin is the base dimension plus the cutout's safe left inset, for
                        // example 24 px plus an 80 px inset gives 104 px. The cast requires the
                        // button's parent to be a RelativeLayout.
                        lp.leftMargin = (int)(getResources().getDimension(R.dimen.qc_margin_back_btn_left)) + cutout.getSafeInsetLeft();
                        v.setLayoutParams(lp);
                    }
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        View logo = findViewById(R.id.logo_qingcigame);
        if(logo != null){
            logo.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if(cutout != null){
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // Same scheme on two edges: the top margin adds the safe top inset and the
                        // right margin adds the safe right inset.
                        lp.topMargin = (int)(getResources().getDimension(R.dimen.qc_margin_logo_top)) + cutout.getSafeInsetTop();
                        lp.rightMargin = (int)(getResources().getDimension(R.dimen.qc_margin_logo_right)) + cutout.getSafeInsetRight();
                        v.setLayoutParams(lp);
                    }
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Short-edges mode lets the window draw into the cutout, which is why the listeners above
        // add its safe insets to the margins.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }
}
