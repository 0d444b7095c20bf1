/*
 * Contract for one tracking channel, identified by getHttpChannelName. HttpRequestDelegate stores
 * adapters by that name and forwards init, track, setDistinctId, setRequestData and execute to
 * each of them.
 */
package com.privirix.android.tracker.http;

import android.app.Activity;
import android.app.Application;

import org.json.JSONObject;

public interface IHttpRequestAdapter {

    String getHttpChannelName();

    void init(Application application, String token);

    void track(Activity activity, String eventName, JSONObject properties);

    void track(String eventName, JSONObject properties);

    void setDistinctId(String distinctId);

    void setRequestData(String channelName, IDataListener listener);

    void execute();
}
