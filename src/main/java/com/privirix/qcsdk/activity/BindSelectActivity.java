/*
 * Offers two ways to bind an account. The login button opens LoginActivity with the bindMode extra
 * set to true, and the register button opens RegisterActivity in ModeBind. Both go through
 * ActivityUtil.openActivity, and the back button closes this screen through ActivityUtil.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ResUtil;

public class BindSelectActivity extends Activity
{
	private static final String TAG = BindSelectActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayout(this, "qc_bind_select"));
        ActivityUtil.addActivity(this);
	}

	/**
	 * 绑定选择界面返回按钮处理
	 * @param sender
	 */
	public void onClickBackButton(View sender)
	{
		ActivityUtil.finishActivity(this);
	}

	/**
	 * 账号登录绑定按钮处理
	 * @param sender
	 */
    public void onClickLoginButton(View sender)
	{
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        // LoginActivity reads this key in onCreate to switch its title, button text and submit
        // call to binding.
        intent.putExtra("bindMode", true);
        ActivityUtil.openActivity(this, intent);
	}

	/**
	 * 立即注册按钮处理
	 * @param sender
	 */
    public void onClickRegisterButton(View sender)
	{
        Intent intent=new Intent();
        // LoginActivity sends this same mode to RegisterActivity when its own register button is
        // pressed in bind mode.
        intent.putExtra("mode", RegisterActivity.ModeBind);
        intent.setClass(this, RegisterActivity.class);
        ActivityUtil.openActivity(this, intent);
	}
}
