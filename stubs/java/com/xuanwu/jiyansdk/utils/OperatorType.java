// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here):
// the SIM's carrier.
package com.xuanwu.jiyansdk.utils;

public enum OperatorType {
    CMCC, CUCC, CTCC, UNKNOW, NOSIM;

    /** The carrier's name as the SDK hands it on: "mobile", "unicom", "telecom", "unknown", "nosim". */
    public static String getString(OperatorType type) {
        switch (type) {
            case CMCC:
                return "mobile";
            case CUCC:
                return "unicom";
            case CTCC:
                return "telecom";
            case NOSIM:
                return "nosim";
            default:
                return "unknown";
        }
    }
}
