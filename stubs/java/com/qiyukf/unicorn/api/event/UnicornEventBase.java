// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// the app's handler of one event.
package com.qiyukf.unicorn.api.event;

import android.content.Context;

public interface UnicornEventBase<T> {
    void onEvent(T entry, Context context, EventCallback<T> callback);
}
