/*
 * Collects a real name and an ID number, enables submit only when both fields are filled, and
 * sends them as a RealName task through MsgDispatcher. A clickable tail of the description text
 * opens ArtificialCertificationActivity with the same two values. A normal account that is not yet
 * real-named cannot simply leave: the back button shows an alert whose only way out is logging
 * out. findViews must run before doLayout, because doLayout uses the view fields, and both run
 * again after a configuration change.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskRealName;
import com.privirix.qcsdk.util.ActivityUtil;

public class RealNameActivity extends QCBaseActivity {

    private static final String TAG = RealNameActivity.class.getSimpleName();

    private TextView tvDesc = null;
    private EditText inputName = null;
    private EditText inputIdCard = null;
    private Button btnSubmit = null;

    /**
     * One params object is reused across submits, and each submit overwrites name and id_number.
     */
    TaskRealName.TaskParams taskParams = new TaskRealName.TaskParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_real_name);
        findViews();
        doLayout();

        // Registered with ActivityUtil; onDestroy unregisters it.
        ActivityUtil.addActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.qc_activity_real_name);
        // The new layout holds new views, so the fields are refreshed before doLayout attaches the
        // span and the watchers to them.
        findViews();
        doLayout();
    }

    private void findViews(){
        tvDesc = findViewById(R.id.desc_tv);
        inputName = findViewById(R.id.input_name);
        inputIdCard = findViewById(R.id.input_id_card);
        btnSubmit = findViewById(R.id.btn_submit);
    }

    private void doLayout(){
        CharSequence fullDesc = getText(R.string.qc_desc_real_name);
        SpannableString spannableString = new SpannableString(fullDesc);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm != null){
                    imm.hideSoftInputFromWindow(widget.getWindowToken(), 0); //强制隐藏键盘
                }

                String userName = inputName.getText().toString();
                String idCard = inputIdCard.getText().toString();

                // Both fields must be non-empty before manual certification opens; the entered
                // values go along as the "name" and "idCard" extras, with request code 0.
                if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(idCard)){
                    Intent intent = new Intent(RealNameActivity.this, ArtificialCertificationActivity.class);
                    intent.putExtra("name", userName);
                    intent.putExtra("idCard", idCard);
                    ActivityUtil.startBaseActivity(RealNameActivity.this, intent, 0);
                } else {
                    CtxUtil.showToast(R.string.qc_err_hint_input_real_name_info);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
                ds.setUnderlineText(false);
            }
        };
        // The span covers the four characters before the last one. For a 20-character text that is
        // indices 15 to 18, while index 19 stays unclickable. So each localized string must end in
        // this shape.
        spannableString.setSpan(clickableSpan, fullDesc.length() - 5, fullDesc.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDesc.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        tvDesc.setMovementMethod(LinkMovementMethod.getInstance());

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both inputs share one watcher, so an edit in either field reevaluates the
                // button.
                updateSubmitButton();
            }
        };

        inputName.addTextChangedListener(textWatcher);
        inputIdCard.addTextChangedListener(textWatcher);
        // Sets the initial state, disabled while either field is empty.
        updateSubmitButton();
    }

    private void updateSubmitButton(){
        boolean enable = !TextUtils.isEmpty(inputName.getText()) && !TextUtils.isEmpty(inputIdCard.getText());
        btnSubmit.setEnabled(enable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    public void onClickBackButton(View v){
        // Only a normal account without real-name status is held here. The alert's positive button
        // has no callback, so it just closes the alert and the user stays on this screen. Any
        // other account goes straight to finishAllActivities.
        if(QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_NORMAL && ! QCAccountDesc.getCurrAcct().isRealName()){
            // 强制实名制
            QCAlertDialog.create(this, getString(R.string.qc_real_name_warning_title), getString(R.string.qc_real_name_warning))
                    .setPositiveBtn(getString(R.string.qc_goto_real_name), null)
                    .setNegativeBtn(getString(R.string.qc_btn_logout), new Runnable() {
                        @Override
                        public void run() {
                            // Reports the real-name flow as cancelled with an empty JSON payload
                            // before logging out and closing the registered screens.
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultCancelled, "{}");
                            QCPlatformEx.getInstance().logout(RealNameActivity.this);
                            ActivityUtil.finishAllActivities();
                        }
                    }).show();

            return;
        }

        ActivityUtil.finishAllActivities();
    }

    public void onClickSubmitButton(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
        }

        Editable userName = inputName.getText();
        Editable idCard = inputIdCard.getText();

        // Repeats the check made by updateSubmitButton and shows the same toast as the description
        // link does.
        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(idCard)){
            CtxUtil.showToast(R.string.qc_err_hint_input_real_name_info);
        } else {
            taskParams.name = userName.toString();
            taskParams.id_number = idCard.toString();

            // The account's source function is passed as the fourth argument; when it is None,
            // RealName itself is passed instead.
            QCTask.Func func = QCAccountDesc.getCurrAcct().getSrcFunc();
            if(func != QCTask.Func.None){
                MsgDispatcher.getInstance().doTask(this, QCTask.Func.RealName, taskParams, func);
            } else {
                MsgDispatcher.getInstance().doTask(this, QCTask.Func.RealName, taskParams, QCTask.Func.RealName);
            }
        }
    }
}
