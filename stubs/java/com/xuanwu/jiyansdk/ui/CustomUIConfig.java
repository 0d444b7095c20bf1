// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here):
// the login page's look, set through static fields (the stand-in page keeps but does not draw them).
package com.xuanwu.jiyansdk.ui;

import java.util.LinkedHashMap;

public class CustomUIConfig {
    public static boolean isLandspace;
    public static boolean isPopupStyle;
    public static boolean switchAccHidden;
    public static int clauseColor;
    public static int logoImgID;
    public static int loginBtnImgID;
    public static boolean clauseCheckState;
    public static boolean clauseCheckHidden;
    public static boolean navHidden;
    public static boolean manualCloseVC;
    public static int loginBtnOffsetY;
    public static String clauseString;
    public static LinkedHashMap<String, String> clauseArray;

    /** Puts every setting back to its default. */
    public static void reset() {
        isLandspace = false;
        isPopupStyle = false;
        switchAccHidden = false;
        clauseColor = 0;
        logoImgID = 0;
        loginBtnImgID = 0;
        clauseCheckState = false;
        clauseCheckHidden = false;
        navHidden = false;
        manualCloseVC = false;
        loginBtnOffsetY = 0;
        clauseString = null;
        clauseArray = null;
    }
}
