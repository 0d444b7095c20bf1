// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here):
// what the carrier's login page reports.
package com.xuanwu.jiyansdk.ui;

import com.xuanwu.jiyansdk.utils.JiYanException;

public interface LoginActivityCallback {
    void aExceptionOccurred(JiYanException exception);

    void oneClickLoginCompletion(String token);

    void clickedSwitchAccountButton();

    void clickedCloseButton();
}
