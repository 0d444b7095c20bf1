// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// how an event handler reports what it did (the spelling onNotPorcessEvent is the SDK's).
package com.qiyukf.unicorn.api.event;

public interface EventCallback<T> {
    void onProcessEventSuccess(T entry);

    void onNotPorcessEvent();

    void onInterceptEvent();
}
