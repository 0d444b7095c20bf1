/*
 * Trampoline screen with no UI of its own: within onCreate it registers with ActivityUtil, asks
 * QCAccountManager to open the manual customer-service page, then finishes itself through
 * ActivityUtil.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * Opens the customer-service page and closes at once; it has no layout of its own.
 */
public class ServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so manualService opens the page from this screen as the current one.
        ActivityUtil.addActivity(this);
        QCAccountManager.getInstance().manualService();
        ActivityUtil.finishActivity(this);
    }
}
