/*
 * Callback for a request: onSuccess delivers the typed result, and onFailure carries nothing.
 */
package com.privirix.android.tracker.http;

public interface IDataListener<M> {

    /**
     * 请求成功的回调
     */
    void onSuccess(M messages);

    /**
     * 请求失败的回调
     */
    void onFailure();
}
