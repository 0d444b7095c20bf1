/*
 * Serves as the public entry point to the SDK, handing almost every call to the QCPlatformEx
 * singleton along with an Activity it keeps. initSDK and checkPrivacy post work to the UI thread
 * that stores the activity, checks the given parameters and then starts the matching QCPlatformEx
 * flow. Instance methods that pass mActivity depend on one of those two having run first, because
 * the field is null until then.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.activity.ServiceActivity;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ValidateUtil;

public class QCPlatform {
    
    private static final String TAG = "QCPlatform";
    
    /**
     * Returns at once; the work runs later on the activity's UI thread. The order inside the
     * runnable matters, because the activity is stored before validation and before
     * QCPlatformEx.init, so later instance calls see it.
     */
    public static void initSDK(final Activity context, final String gameParams,
            final QCSDKCallback callback) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                QCPlatform.getInstance().init(context);
                ValidateUtil.validateInitializeCredentials(context, gameParams, "initSDK");
                QCPlatformEx.getInstance().init(context, gameParams, callback, false);
            }
        });
    }
    
    /**
     * Follows the same steps as initSDK but ends in QCPlatformEx.checkPrivacy, so either entry
     * point sets mActivity.
     */
    public static void checkPrivacy(final Activity context, final String params,
                               final QCSDKCallback callback) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                QCPlatform.getInstance().init(context);
                ValidateUtil.validateInitializeCredentials(context, params, "checkPrivacy");
                QCPlatformEx.getInstance().checkPrivacy(context, params, callback);
            }
        });
    }
    
    private static QCPlatform sInstance = new QCPlatform();
    
    public static QCPlatform getInstance() {
        return sInstance;
    }
    
    /**
     * Set by init and replaced on each initSDK or checkPrivacy call; null before the first of them
     * runs.
     */
    private Activity mActivity = null;
    
    protected void init(Activity activity) {
        mActivity = activity;
    }
    
    public void onResume() {
        QCPlatformEx.getInstance().onResume(mActivity);
    }

    public void onPause() {
        QCPlatformEx.getInstance().onPause(mActivity);
    }
    
    public void onDestroy() {
        QCPlatformEx.getInstance().onDestroy(mActivity);
    }
    
    public void openServiceChat() {
        QCPlatformEx.getInstance().openServiceChat(mActivity);
    }
    
    /**
     * These calls do not take the stored activity, so they do not depend on init having run.
     */
    public int getServiceMsgUnreadCount() {
        return QCPlatformEx.getInstance().getServiceMsgUnreadCount();
    }
    
    public void login(String params) {
        QCPlatformEx.getInstance().login(mActivity, params);
    }
    
    public void pay(String params) {
        QCPlatformEx.getInstance().pay(mActivity, params);
    }
    
    public void bindAccount() {
        QCPlatformEx.getInstance().bindAccount(mActivity);
    }
    
    public void changePassword() {
        QCPlatformEx.getInstance().changePassword(mActivity);
    }
    
    public void realNameAuth() {
        QCPlatformEx.getInstance().realNameAuth(mActivity);
    }
    
    public void showUserCenter() {
        QCPlatformEx.getInstance().showUserCenter(mActivity);
    }
    
    /**
     * Opens ServiceActivity directly instead of going through QCPlatformEx.
     */
    public void manualService() {
        ActivityUtil.openActivity(mActivity, ServiceActivity.class);
    }
    
    public void joinQQGroup() {
        QCPlatformEx.getInstance().joinQQGroup(mActivity);
    }
    
    public void logout() {
        QCPlatformEx.getInstance().logout(mActivity);
    }
    
    public void silentLogout() {
        QCPlatformEx.getInstance().silentLogout(mActivity);
    }
    
    public long getGuestTimeLeft() {
        return QCPlatformEx.getInstance().getGuestTimeLeft();
    }
    
    /**
     * Hands the permission result on unchanged, together with the stored activity.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        QCPlatformEx.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }

    public void launchMiniProgram(String miniProId, String params) {
        QCPlatformEx.getInstance().launchMiniProgram(miniProId, params);
    }

    public void openLiveRoom(String roomId, String subChannelId) {
        QCPlatformEx.getInstance().openLiveRoom(mActivity, roomId, subChannelId);
    }

}
