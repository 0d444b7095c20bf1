/*
 * Fans each tracking call out to every adapter stored in one shared map, keyed by channel name, so
 * a single call reaches all channels. Adapters get into the map through register, and
 * registerServiceImpls loads known classes by name and calls their getInstance and register
 * methods. Each forwarded call is wrapped per adapter, so one adapter throwing does not stop the
 * rest. The adapters must be in the map before init, track or execute are called, because only the
 * adapters present at that moment receive the call.
 */
package com.privirix.android.tracker.http;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestDelegate implements Runnable {

    private static final String TAG = "HttpRequestDelegate";

    /**
     * HashMap iteration order is unspecified, so the order in which adapters receive a call is not
     * guaranteed.
     */
    private HashMap<String, IHttpRequestAdapter> mImplList;
    /**
     * Created eagerly with the private constructor, so every caller of getInstance shares this one
     * map.
     */
    private static HttpRequestDelegate sInstance = new HttpRequestDelegate();

    private HttpRequestDelegate() {
        mImplList = new HashMap<>();
    }

    public static HttpRequestDelegate getInstance() {
        return sInstance;
    }

    /**
     * Class names not found at runtime are only logged as a warning and skipped, and any other
     * reflection failure is printed while the loop moves on to the next name.
     */
    public void registerServiceImpls() {
        String[] SERVICE_IMPLS = {
                "com.privirix.qcsdk.abroad.delegate.TrackerDelegate",
                "com.privirix.qcsdk.plugin.tracker.TrackerDelegate"
        };

        for (String item : SERVICE_IMPLS) {
            try {
                Class<?> maybeClass = Class.forName(item);
                Method method = maybeClass.getMethod("getInstance");
                // Invoking with a null receiver works only because getInstance is expected to be
                // static.
                Object instance = method.invoke(null);
                if (instance != null) {
                    method = maybeClass.getMethod("register");
                    method.invoke(instance);
                }
            } catch (ClassNotFoundException exception) {
                Log.w(TAG, item + " not found");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public void register(IHttpRequestAdapter impl) {
        // A second adapter with the same channel name replaces the first.
        mImplList.put(impl.getHttpChannelName(), impl);
    }

    /**
     * Each adapter is initialised with the same application and token, and a failure in one is
     * printed without affecting the others.
     */
    public void init(Application application, String token) {
        for (IHttpRequestAdapter item : mImplList.values()) {
            try {
                Log.i(TAG, "init : " + item.getHttpChannelName());
                item.init(application, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void track(Activity activity, String eventName, JSONObject properties) {
        for (IHttpRequestAdapter item : mImplList.values()) {
            try {
                // The same properties object is handed to every adapter in turn.
                item.track(activity, eventName, properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void track(String eventName, JSONObject properties) {
        for (IHttpRequestAdapter item : mImplList.values()) {
            try {
                item.track(eventName, properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps one pair into a new object, so track("login", "method", "email") sends
     * {"method":"email"}. If put throws, the exception is printed and no event is sent.
     */
    public void track(String eventName, String key, Object value) {
        try {
            JSONObject properties = new JSONObject();
            properties.put(key, value);
            track(eventName, properties);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a failure as the event "$HttpRequest" with the message under the key "onError".
     */
    public void trackHttpError(String msg) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("onError", msg);
            track("$HttpRequest", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDistinctId(String distinctId) {
        for (IHttpRequestAdapter item : mImplList.values()) {
            try {
                item.setDistinctId(distinctId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setRequestData(String channelName, IDataListener listener) {
        for (IHttpRequestAdapter item : mImplList.values()) {
            try {
                // Every adapter receives the same channel name, whatever its own name is.
                item.setRequestData(channelName, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void execute() {
        for (IHttpRequestAdapter item : mImplList.values()) {
            try {
                Log.i(TAG, "execute: " + item.getHttpChannelName());
                item.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to execute so the singleton can be passed anywhere a Runnable is accepted.
     */
    @Override
    public void run() {
        execute();
    }
}
