/*
 * Fetches the logged-in user's profile with the account's Authorization header, applies it to the
 * current account and then finishes whichever flow asked for it. doTask sends a GET through
 * HttpWrapper. For a non-200 code it shows a dialog when the response has both title and button,
 * otherwise a toast, and it logs out on 401 or on 403 during silent login. A 200 fills the
 * QCAccountDesc passed in, copies it into the current account, and processUserInfo branches on
 * srcFunc. Login flows report success, start a guest play-time timer or open real-name
 * verification, while RealName and GuestBind send their own callbacks. Parse failures and requests
 * that fail after retries go through onTaskFailed, which also picks its callback by srcFunc.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.android.channel.util.QCTimer;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskQueryUserInfo extends QCTask {
    private static final String TAG = "TaskQueryUserInfo";

    @Override
    void doTask(Object params) {
        super.doTask(params);
        // The descriptor passed in is filled in place from the response and then copied into the
        // current account.
        if (!(params instanceof QCAccountDesc)) {
            Log.e(TAG, "Run query_user_info task with unknown parameters");
            return;
        }
        final QCAccountDesc desc = (QCAccountDesc)params;
        HashMap<String, String> header = new HashMap<>();
        // Unlike the login request, the header map always exists here because Authorization is
        // mandatory.
        header.put("Authorization", desc.getAuthString());
        String dev_id = DeviceInfo.getInstance().getDevId();
        if (null != dev_id) {
            header.put("X-Device-Id", dev_id);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            header.put("X-Channel-Mark", channelMark);
        }
        new HttpWrapper().sendHttpReq(new String[]{
                "https://sdk.provider.example/v3/account/userinfo",
                "https://sdk.provider3.example/v3/account/userinfo",
                "https://sdk.provider4.example/v3/account/userinfo"},
                header, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String resp) {
                final Activity activity = getActivity();
                final String errMsg = activity.getString(R.string.qc_err_hint_query_user_info_failed);
                // A null body reports a FuncLogin failure directly, whatever srcFunc is, rather
                // than going through onTaskFailed.
                if (null == resp) {
                    CtxUtil.showToast(errMsg);
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(resp);
                    final int errCode = json.getInt("code");
                    if (200 != errCode) {
                        final String title = json.optString("title");
                        final String button = json.optString("button");
                        // message is required. If it is absent, getString throws and the catch
                        // sends the task to onTaskFailed.
                        final String respMessage = json.getString("message");
                        // 同时返回标题和按钮时，弹窗提示错误信息
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(button)) {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCAlertDialog.create(getActivity(),
                                            title,
                                            respMessage)
                                            .setPositiveBtn(button, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // In the dialog path, both 401 and the 403
                                                        // silent-login case use two-argument logout. The
                                                        // toast path below uses logout with 0 for the 403
                                                        // case.
                                                        if (401 == errCode || (403 == errCode && srcFunc == Func.SilentLogin)) {
                                                            QCAccountManager.getInstance().logout(getActivity(), null);
                                                            JSONObject errJson = new JSONObject();
                                                            errJson.put("code", errCode);
                                                            errJson.put("message", respMessage);
                                                            QCPlatformEx.getInstance().callback(
                                                                    SDKPubConst.FuncLogin,
                                                                    SDKPubConst.ResultFailed, errJson.toString());
                                                        } else {
                                                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).show();
                                }
                            });
                        } else {
                            CtxUtil.showToast(respMessage);
                            // Only 401, or 403 during SilentLogin, log out and return code and
                            // message; every other error code reports "{}".
                            if (401 == errCode || (403 == errCode && srcFunc == Func.SilentLogin)) {
                                if (403 == errCode && srcFunc == Func.SilentLogin) {
                                    QCAccountManager.getInstance().logout(activity, null, 0);
                                } else {
                                    QCAccountManager.getInstance().logout(activity, null);
                                }
                                JSONObject errJson = new JSONObject();
                                errJson.put("code", errCode);
                                errJson.put("message", respMessage);
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin,
                                        SDKPubConst.ResultFailed, errJson.toString());
                            } else {
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                            }
                        }
                        return;
                    }
                    JSONObject jsonData = json.getJSONObject("data");
                    QCLog.d(TAG, "onSuccess: " + jsonData.toString());
                    // name, type, age, level, play_duration, token, single_pay, month_pay and
                    // remainder_pay are required, and any missing one leads to onTaskFailed.
                    // guest_create_time defaults to 0 and vip_level to -1.
                    desc.setAcctName(jsonData.getString("name"));
                    String acctType = jsonData.getString("type");
                    // Types other than "guest" (2) and "account" (1) leave the account type
                    // unchanged.
                    if ("guest" .equals(acctType)) {
                        desc.setAcctType(2);
                    } else if ("account" .equals(acctType)) {
                        desc.setAcctType(1);
                    }
                    int age = jsonData.getInt("age");
                    // Counts as real-named only for ages 1 to 254. For example, 0 gives false, 18
                    // gives true and 255 gives false.
                    desc.setRealName(age > 0 && age < 255);
                    desc.setAge(age);
                    int level = jsonData.getInt("level");
                    desc.setUserLv(String.valueOf(level));
                    desc.setPlayLimitQuota(jsonData.getLong("play_duration"));
                    desc.setPubToken(jsonData.getString("token"));
                    desc.setPayLimitOnce(jsonData.getLong("single_pay"));
                    desc.setPayLimitMonth(jsonData.getInt("month_pay"));
                    desc.setPayLimitLeft(jsonData.getLong("remainder_pay"));
                    desc.setGuestCreateTime(jsonData.optLong("guest_create_time", 0));
                    desc.setVipLevel(jsonData.optInt("vip_level", -1));
                    // The copy comes before processUserInfo because that method reads the current
                    // account for its callbacks and real-name check.
                    QCAccountDesc.getCurrAcct().copy(desc);
                    processUserInfo(desc);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onTaskFailed();
                }
            }

            @Override
            public void onError(int err, String msg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, err, msg, e);
                // retryCount is incremented before the comparison. Starting from 0, the first two
                // timeouts retry and the third ends in onTaskFailed; non-timeout errors fail at
                // once.
                if (e instanceof TimeoutException && ++retryCount < 3) {
                    // The retry re-runs the whole doTask, including super.doTask and header
                    // building.
                    doTask(params);
                } else {
                    onTaskFailed();
                }
            }
        });
    }

    /**
     * Finishes the requesting flow from srcFunc. Account type 2 is a guest, as set from "guest"
     * above.
     */
    private void processUserInfo(final QCAccountDesc desc) {
        // 非游客账号需要移除游客提示
        if (desc.getAcctType() != 2) {
            QCAccountManager.getInstance().removeGuestNotification(getActivity());
        }
        switch (srcFunc) {
            case CreateGuest:
            case RegisterAcct:
            case PwdLogin:
            case CodeLogin:
            case QuickLogin:
            case SilentLogin:
                // A guest gets the success callback only if the play-time timer was registered,
                // meaning the accumulated time is still under the limit. Otherwise
                // onGuestLimitTrigger has taken over. Activities are finished either way.
                if (desc.getAcctType() == 2) {
                    boolean ret = registerGuestTimer();
                    if (ret) {
                        QCAccountManager.getInstance().loginCallback(0, QCAccountDesc.getCurrAcct());
                    }
                    ActivityUtil.finishAllActivities();
                    break;
                }
                // 正式账号未实名，显示实名认证界面
                if (!desc.isRealName() && desc.getAcctType() == 1) {
                    ActivityUtil.finishAllActivities();
                    Intent intent = new Intent(MsgDispatcher.getInstance().getGameActivity(), RealNameActivity.class);
                    if (!QCConfigManager.getInstance().getServerConfigs().getForceRealName()) {
                        QCAccountManager.getInstance().loginCallback(0, QCAccountDesc.getCurrAcct());
                    } else {
                        QCLog.d(TAG, "登录成功，但未实名，暂不开启心跳上报后台服务 ");
                        QCAccountDesc.getCurrAcct().setSrcFunc(srcFunc);
                    }
                    ActivityUtil.startBaseActivity(MsgDispatcher.getInstance().getGameActivity(), intent, 0);
                    break;
                }
                // A verified formal account clears srcFunc to None and reports success.
                ActivityUtil.finishAllActivities();
                QCAccountDesc.getCurrAcct().setSrcFunc(Func.None);
                QCAccountManager.getInstance().loginCallback(0, QCAccountDesc.getCurrAcct());
                break;
            case RealName:
                CtxUtil.showToast(R.string.qc_real_name_error_0);
                ActivityUtil.finishAllActivities();
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
                break;
            // The bind result is reported from desc's JSON. If the current account is still not
            // real-named and the server forces it, the real-name screen opens without finishing
            // activities; otherwise a toast shows and activities close.
            case GuestBind:
                JSONObject json = desc.toJson();
                if (json != null) {
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultSuccess, json.toString());
                } else {
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
                }
                if (!QCAccountDesc.getCurrAcct().isRealName() &&
                        QCConfigManager.getInstance().getServerConfigs().getForceRealName()) {
                    ActivityUtil.startBaseActivity(getActivity(), new Intent(getActivity(), RealNameActivity.class), 0);
                } else {
                    CtxUtil.showToast(R.string.qc_bind_error_0);
                    ActivityUtil.finishAllActivities();
                }
                break;
        }
    }

    /**
     * Login flows report a failed login. RealName and GuestBind close activities and report
     * ResultSuccess with "{}" plus an error toast. Any other srcFunc sends nothing.
     */
    private void onTaskFailed() {
        switch (srcFunc) {
            case CreateGuest:
            case RegisterAcct:
            case PwdLogin:
            case CodeLogin:
            case QuickLogin:
            case SilentLogin:
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                break;
            case RealName:
                ActivityUtil.finishAllActivities();
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
                CtxUtil.showToast(R.string.qc_err_hint_query_user_info_failed);
                break;
            case GuestBind:
                ActivityUtil.finishAllActivities();
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultSuccess, "{}");
                CtxUtil.showToast(R.string.qc_err_hint_query_user_info_failed);
                break;
        }
    }

    /**
     * The limit is the smaller of the game and server guest thresholds; for example, 3600 and 1800
     * give 1800. At or over the limit, srcFunc is saved, the limit handler runs and false is
     * returned without a timer.
     */
    private boolean registerGuestTimer() {
        long gameThreshold = QCConfigManager.getGameSettingsInst().getGuestThreshold();
        long serverThreshold = QCConfigManager.getInstance().getServerConfigs().getGuestThreshold();
        long threshold = (gameThreshold < serverThreshold)? gameThreshold : serverThreshold;

        if (QCLoginDelegate.getGuestTime() >= threshold) {
            QCAccountDesc.getCurrAcct().setSrcFunc(srcFunc);
            QCLoginDelegate.onGuestLimitTrigger();
            return false;
        }

        // 每 30 秒累计一次游客时长
        QCTimer.registerTimer("addiction", 30000L, true, new Runnable() {
            @Override
            public void run() {
                QCLog.i(TAG, "execute: addGuestTime");
                // The timer cancels itself once the current account is no longer a guest, such as
                // after binding.
                if (QCAccountDesc.getCurrAcct().getAcctType() != 2) {
                    Log.d(TAG, "execute: not guest now2");
                    QCTimer.cancelTimer("addiction");
                    return;
                }
                // The threshold is read again on every tick, so changes to either config take
                // effect mid-session.
                long gameThreshold = QCConfigManager.getGameSettingsInst().getGuestThreshold();
                long serverThreshold = QCConfigManager.getInstance().getServerConfigs().getGuestThreshold();
                long threshold = (gameThreshold < serverThreshold) ? gameThreshold : serverThreshold;

                // A true result means the limit was reached, so the timer stops and the limit
                // handler runs.
                if (QCLoginDelegate.increaseGuestTimer(30L, threshold)) {
                    QCTimer.cancelTimer("addiction");
                    QCLoginDelegate.onGuestLimitTrigger();
                } else {
                    long alertThreshold = QCConfigManager.getGameSettingsInst().getGuestAlertThreshold();
                    if (alertThreshold > 0) {
                        long curr = QCLoginDelegate.getGuestTime();
                        // The window is 30 wide, so as guest time grows by 30 per tick, one tick
                        // lands in it and the notice shows once. For example, with alert 600 the
                        // values 590 and 620 give a notice only at 620.
                        if (curr >= alertThreshold && curr < (alertThreshold + 30L)) {
                            QCAccountManager.getInstance().guestNotification(getActivity());
                        }
                    }
                }
            }
        });
        return true;
    }
}
