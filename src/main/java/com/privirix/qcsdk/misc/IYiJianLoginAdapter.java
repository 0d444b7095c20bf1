/*
 * Declares what a login provider offers a host Activity: setup, starting login, handling
 * permission results, an availability check and its channel name.
 */
package com.privirix.qcsdk.misc;

import android.app.Activity;

public interface IYiJianLoginAdapter {
    public void init(Activity activity);

    public void login(Activity activity);

    public boolean isUnavailable();

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public void setIsActivityClose();

    String getLoginChannelName();
}
