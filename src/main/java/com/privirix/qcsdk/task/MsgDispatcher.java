/*
 * Maps each QCTask.Func to a newly built task and starts it, so no task object or its state is
 * reused between calls. Login steps chain by calling doTask again from their HTTP callbacks,
 * passing null for the activity and the same srcFunc, so a whole flow shares one remembered
 * activity. The two activity fields are volatile, so a write made on one thread is seen by readers
 * on any other thread.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.util.Log;

/**
 * Runs a task for each Func: a fresh task gets the caller's srcFunc and activity, then doTask(params).
 * Also keeps the game's activity, set once by QCPlatformEx.init.
 */
public class MsgDispatcher {
    private static final String TAG = "MsgDispatcher";

    /**
     * Created when the class loads, so getInstance needs no locking and always returns this one
     * object.
     */
    private static final MsgDispatcher _instance = new MsgDispatcher();

    private volatile Activity mActivity = null;
    private volatile Activity mGameActivity = null;

    public static MsgDispatcher getInstance() {
        return _instance;
    }

    private MsgDispatcher() {
    }

    /**
     * The last activity set or dispatched with; tasks fall back to it when they hold none.
     */
    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getGameActivity() {
        return mGameActivity;
    }

    public void setGameActivity(Activity activity) {
        mGameActivity = activity;
    }

    /**
     * A null activity keeps the current one. Unknown funcs are only logged.
     */
    public void doTask(Activity activity, QCTask.Func func, Object params, QCTask.Func srcFunc) {
        QCTask task;
        // A null func makes the enum switch throw NullPointerException before any task is built.
        switch (func) {
            case RefreshToken:   task = new TaskRefreshToken(); break;
            case QueryUserInfo:  task = new TaskQueryUserInfo(); break;
            case GuestBind:      task = new TaskBindAccount(); break;
            case PwdLogin:       task = new TaskPwdLogin(); break;
            case CodeLogin:      task = new TaskCodeLogin(); break;
            case QuickLogin:     task = new TaskQuickLogin(); break;
            case RealName:       task = new TaskRealName(); break;
            case ChangePassword: task = new TaskChgPwd(); break;
            case RegisterAcct:   task = new TaskRegisterAccount(); break;
            default:
                Log.e(TAG, "doTask: no task for " + func);
                return;
        }
        // A non-null activity is also stored in mActivity, so later steps dispatched with null
        // stay tied to the screen that started the flow.
        if (activity != null) {
            mActivity = activity;
            task.setActivityRef(activity);
        }
        // srcFunc must be set before doTask, because doTask reads it; TaskRegisterAccount uses it
        // to choose its auth header.
        task.srcFunc = srcFunc;
        task.doTask(params);
    }
}
