/*
 * Listener for the result of a heartbeat report, success or failure.
 */
package com.privirix.qcsdk.service;

public interface OnReportHeartListener {

    void onSuccess(Object tag);

    void onFailure(int statusCode, String responseBody, Exception error);
}
