// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here):
// an SDK error with a numeric code (as text), a message and a detail.
package com.xuanwu.jiyansdk.utils;

public class JiYanException extends Exception {
    private final String code;
    private final String msg;
    private final String detail;

    public JiYanException(String code, String msg, String detail) {
        super(msg + "(" + code + "): " + detail);
        this.code = code;
        this.msg = msg;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDetail() {
        return detail;
    }
}
