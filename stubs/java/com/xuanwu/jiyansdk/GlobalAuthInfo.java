// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here):
// the auth code that only the telecom carrier (CTCC) gives with a one-click login.
package com.xuanwu.jiyansdk;

import com.xuanwu.jiyansdk.utils.NetworkInfo;
import com.xuanwu.jiyansdk.utils.OperatorType;

public class GlobalAuthInfo {

    /** "ctcc:<line number>" for a CTCC SIM with a known number, null otherwise. */
    public static String getAuthCode() {
        String phone = AuthHelper.getLineNumber();
        if (NetworkInfo.getOperatorType() != OperatorType.CTCC || phone.isEmpty()) {
            return null;
        }
        return "ctcc:" + phone;
    }
}
