// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here):
// the answer to initJiYanSDK: a result, or an error (null on success).
package com.xuanwu.jiyansdk.utils;

public interface CompletionCallback {
    <T> void handler(T result, JiYanException error);
}
