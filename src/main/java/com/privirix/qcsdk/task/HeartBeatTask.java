/*
 * Sends one authenticated heartbeat POST for the current account and turns the server reply into a
 * FuncReportHeart result for the platform callback. doTask runs only when it receives a
 * HeartBeatTask.TaskParams and the current account has an auth string; otherwise it returns with
 * no request and no callback. The optional OnReportHeartListener gets the raw outcome first. The
 * reply is then parsed: code 200 forwards the "data" object, and any other code or unreadable
 * reply reports failure. A 401 also clears the login and stops the heartbeat service through
 * HeartBeatDelegate.
 */
package com.privirix.qcsdk.task;

import android.content.Context;
import android.util.Log;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.service.HeartBeatDelegate;
import com.privirix.qcsdk.service.OnReportHeartListener;
import com.privirix.qcsdk.util.HttpWrapper;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心跳
 */
public class HeartBeatTask extends QCTask {
    private static final String TAG = "HeartBeatTask";
    /**
     * doTask checks only the type of this object; none of its fields feed the request.
     */
    public static class TaskParams {
        public String token = null; // no-use
    }

    /**
     * Kept for the 401 path, where it is passed to HeartBeatDelegate.stopService.
     */
    private Context mContext;
    /**
     * Appended to TAG in every log line, so entries from different callers of this task can be
     * told apart.
     */
    private String callerTag;
    /**
     * May be null; each callback checks it before use, and it is notified before the platform
     * callback fires.
     */
    private OnReportHeartListener mOnReportHeartListener;

    public HeartBeatTask(Context ctx,String callerTag,OnReportHeartListener onReportHeartListener){
        mContext = ctx;
        this.callerTag = callerTag;
        mOnReportHeartListener = onReportHeartListener;
    }

    @Override
    public void doTask(Object params) {
        super.doTask(params);
        if (!(params instanceof HeartBeatTask.TaskParams)) {
            Log.e(TAG + "->" + callerTag, "Run heart_beat_task with unknown parameters");
            return;
        }

        HeartBeatTask.TaskParams taskParams = (HeartBeatTask.TaskParams) params;

        HashMap<String, String> headerMap = new HashMap<>();
        QCAccountDesc cai = QCAccountDesc.getCurrAcct();
        // Without an auth string the task ends silently: no request, no listener call and no
        // platform callback.
        if (cai != null && cai.getAuthString() != null) {
            headerMap.put("Authorization", cai.getAuthString());
        } else {
            return;
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        // The body is null, so the request carries only the Authorization header.
        httpWrapper.sendHttpReq( new String[] {
                "https://sdk2.sdkhost.example/v3/log/heart"}, headerMap, null, HttpUtil.Method.POST,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        try{
                            // The listener sees the raw response, including null, before any
                            // parsing; an exception it throws lands in the outer catch and is
                            // reported as a failure with "{}".
                            if(mOnReportHeartListener != null){
                                mOnReportHeartListener.onSuccess(response);
                            }
                            Log.d(TAG + "->" + callerTag, "onSuccess():" + response);

                            if (response == null) {
                                // On this path the failure payload is the null response itself,
                                // unlike the "{}" used on the other failure paths.
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncReportHeart, SDKPubConst.ResultFailed, response);

                                return;
                            }

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                if (200 != code){
                                    // For example, a reply of {"code":401,...} clears the stored
                                    // login and stops the service, then still falls through to the
                                    // failure callback below.
                                    if (401 == code) {
                                        //登录失效,着自动退出登录，停止服务
                                        QCAccountManager.getInstance().clearLogin();
                                        HeartBeatDelegate.getInstance().stopService(mContext);

                                    }
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncReportHeart, SDKPubConst.ResultFailed, response);
                                    return;
                                }

                                // A 200 reply whose "data" is missing or is not an object throws
                                // JSONException and is reported as a failure.
                                jsonObject = jsonObject.getJSONObject("data");
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncReportHeart, SDKPubConst.ResultSuccess, jsonObject.toString());
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d(TAG + "->" + callerTag, "onTaskFailed, JSONException: " + e.getMessage());
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncReportHeart, SDKPubConst.ResultFailed, "{}");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.d(TAG + "->" + callerTag, "onTaskFailed, Exception: " + e.getMessage());
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncReportHeart, SDKPubConst.ResultFailed, "{}");
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg, Exception e) {
                        if(mOnReportHeartListener != null){
                            mOnReportHeartListener.onFailure(errCode, errMsg, e);
                        }
                        // Only a TimeoutException gets its stack trace printed; other errors log
                        // just the message.
                        if (e instanceof TimeoutException) {
                            e.printStackTrace();
                            Log.d(TAG + "->" + callerTag, "onError: s " + errMsg + ", exception: " +
                                    e.getMessage());
                        } else {
                            Log.d(TAG + "->" + callerTag, "onError: " + errMsg);
                        }
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncReportHeart, SDKPubConst.ResultFailed, "{}");
                    }
                });

    }
}
