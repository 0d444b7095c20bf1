/*
 * Singleton forwarder for one-click login: every call goes to the adapter last passed to register,
 * and does nothing while none is registered.
 */
package com.privirix.qcsdk.plugin;

import android.app.Activity;

import com.privirix.qcsdk.misc.IYiJianLoginAdapter;

/**
 * One-click (carrier) login: forwards to the adapter that registered itself (JiYanDelegate), and
 * is unavailable while none has.
 */
public class YiJianLoginDelegate {
    private static final YiJianLoginDelegate _instance = new YiJianLoginDelegate();

    private IYiJianLoginAdapter mAdapter = null;

    public static YiJianLoginDelegate getInstance() {
        return _instance;
    }

    private YiJianLoginDelegate() {
    }

    public void register(IYiJianLoginAdapter adapter) {
        // Replaces any earlier adapter; passing null makes the feature unavailable again.
        mAdapter = adapter;
    }

    public void init(Activity activity) {
        if (mAdapter != null) {
            mAdapter.init(activity);
        }
    }

    public void setIsActivityClose() {
        if (mAdapter != null) {
            mAdapter.setIsActivityClose();
        }
    }

    public void login(Activity activity) {
        if (mAdapter != null) {
            mAdapter.login(activity);
        }
    }

    public boolean isUnavailable() {
        // Unavailable without an adapter, or when the adapter itself reports so.
        return mAdapter == null || mAdapter.isUnavailable();
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Forwards every request code; the adapter decides which ones it made.
        if (mAdapter != null) {
            mAdapter.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }
}
