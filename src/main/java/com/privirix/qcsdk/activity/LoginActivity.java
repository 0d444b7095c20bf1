/*
 * Serves as either an account login screen or an account binding screen. onCreate reads the
 * bindMode extra from the starting intent, relabels the title and submit button, and keeps the
 * flag for the later handlers. The submit handler reads both text fields and calls
 * QCAccountManager.bindAccount or accountLogin. Their callback closes every activity tracked by
 * ActivityUtil when the JSON result has code 0. The register button passes the same mode on to
 * RegisterActivity, and the forgot-password and service buttons hand off to QCPlatform. The screen
 * registers with ActivityUtil in onCreate and removes itself in onDestroy.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ResUtil;

import org.json.JSONObject;

public class LoginActivity extends Activity
{
	private static final String TAG = "Activity";

	private EditText inputAccount = null;
	private EditText inputPassword = null;
	/**
	 * Set once in onCreate; it is false when the extra is absent, so a plain launch gives normal
	 * login.
	 */
	private boolean bindMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayout(this, "qc_login"));

		TextView btnRegister = (TextView) findViewById(ResUtil.getId(this, "btnRegister"));
		// setFlags replaces the paint's flags with just the underline flag, so these text buttons
		// draw underlined.
		btnRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		TextView btnForgetPassword = (TextView) findViewById(ResUtil.getId(this, "btnForgetPassword"));
		btnForgetPassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		TextView btnService = (TextView) findViewById(ResUtil.getId(this, "btnService"));
		btnService.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		TextView labelTitle = (TextView) findViewById(ResUtil.getId(this, "labelTitle"));
		Button btnLogin = (Button) findViewById(ResUtil.getId(this, "btnSubmit"));

		bindMode = getIntent().getBooleanExtra("bindMode", false);
		if (bindMode) {
			labelTitle.setText(ResUtil.getString(this, "qc_bind_account"));
			btnLogin.setText(ResUtil.getString(this, "qc_bind"));
		} else {
			labelTitle.setText(ResUtil.getString(this, "qc_account_login"));
			btnLogin.setText(ResUtil.getString(this, "qc_login"));
		}

		inputAccount = (EditText) findViewById(ResUtil.getId(this, "input_account"));
		inputPassword = (EditText) findViewById(ResUtil.getId(this, "input_password"));
        ActivityUtil.addActivity(this);
	}	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityUtil.removeActivity(this);
	}

	/**
	 * 登录界面返回按钮处理
	 * @param sender
	 */
	public void onClickBackButton(View sender)
	{
		ActivityUtil.finishActivity(this);
	}

	/**
	 * 点击空白处关闭键盘
	 * @param sender
	 */
	public void onClickBlank(View sender)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard unconditionally; the window token comes from whichever view
		// was tapped.
		imm.hideSoftInputFromWindow(sender.getWindowToken(),0);
	}

	/**
	 * 登录绑定按钮处理
	 * @param Sender
	 */
	public void onClickLoginButton(View Sender)
	{
		String account = inputAccount.getText().toString();
		String password = inputPassword.getText().toString();

		if (bindMode) {
			QCAccountManager.getInstance().bindAccount(account, password, new AsyncCallback<JSONObject>()
			{
				@Override
				public void execute(JSONObject ret)
				{
					// A null or empty result is ignored and the screen stays open.
					if(ret == null || ret.length() == 0){
						return;
					}
					try {
						// The cast expects code to be an Integer; a missing key or another type
						// throws, and the catch below logs it.
						int errorCode = (Integer) ret.get("code");
						switch (errorCode) {
							case 0:
								// Success closes all activities tracked by ActivityUtil, this one
								// included; any other code leaves the screen open.
								ActivityUtil.finishAllActivities();
								break;
							default:
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			QCAccountManager.getInstance().accountLogin(account, password, new AsyncCallback<JSONObject>()
			{
				@Override
				public void execute(JSONObject ret)
				{
					if(ret == null || ret.length() == 0){
						return;
					}
					try {
						int errorCode = (Integer) ret.get("code");
						switch (errorCode) {
							case 0:
								ActivityUtil.finishAllActivities();
								break;
							default:
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 立即注册按钮处理
	 * @param sender
	 */
	public void onClickRegisterButton(View sender)
	{
		Intent intent=new Intent();

		// Keeps registration in the same mode as this screen: in bind mode it opens ModeBind,
		// otherwise ModeNormal.
		if(bindMode)
		{
			intent.putExtra("mode",RegisterActivity.ModeBind);
		}
		else
		{
			intent.putExtra("mode",RegisterActivity.ModeNormal);
		}
		intent.setClass(LoginActivity.this, RegisterActivity.class);
		ActivityUtil.openActivity(this,intent);
	}

	/**
	 * 忘记密码按钮处理
	 */
	public void onClickForgetPasswordButton(View sender)
	{
		QCPlatform.getInstance().changePassword();
	}

	/**
	 * 联系客服按钮处理
	 */
	public void onClickServiceButton(View sender)
	{
		QCPlatform.getInstance().manualService();
	}
}
