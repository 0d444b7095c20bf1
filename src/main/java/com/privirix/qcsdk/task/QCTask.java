package com.privirix.qcsdk.task;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Base for tasks run by MsgDispatcher. Subclasses override doTask and chain on through srcFunc and
 * nextFunc.
 */
public class QCTask {

    public enum Func {
        None,               // 无下一个串联函数调用 *
        Default,            // 未做指定针对下一串联函数
        SilentLogin,        // 自动登录
        CreateGuest,        // 首次自动登录 *
        GuestBind,          // 绑定账号
        RefreshToken,       // 刷新TOKEN
        QuickLogin,         // 一键登录
        CodeLogin,          // 验证码登录
        PwdLogin,           // 密码登录
        RealName,           // 实名认证
        ChangePassword,       // 修改密码
        QueryUserInfo,      // 获取用户信息
        QueryAcctExist,     // 查询账户是否存在
        RegisterAcct,       // 注册账户
        FetchSdkConfig,     // 获取SDK配置
        GetQQGroup,         // 获取QQ群信息
        ReportDeviceActivation,    //上报激活设备日志
        PreOrderWechat,     // 下单预创建微信
        PreOrderAlipay,     // 下单预创建支付宝
        SendSMS,            // 发送短信验证码

        Max
    }

    /**
     * srcFunc is the flow that started this task and is passed on to chained tasks. nextFunc is
     * the follow-up; Default means none was chosen.
     */
    Func srcFunc = Func.None;
    Func nextFunc = Func.Default;

    /**
     * Timeouts so far; a task that retries on timeout gives up after its third attempt.
     */
    int retryCount = 0;

    /**
     * Weak, so a pending task does not keep an activity alive. It is empty until setActivityRef is
     * called.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    public void setActivityRef(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Falls back to the dispatcher's activity when none was set or the referenced one has been
     * collected.
     */
    protected Activity getActivity() {
        Activity activity = activityRef.get();
        if (activity == null) {
            activity = MsgDispatcher.getInstance().getActivity();
        }
        return activity;
    }

    void doTask(Object params) { }

    protected void onTaskFailed(Object params) {}
}
