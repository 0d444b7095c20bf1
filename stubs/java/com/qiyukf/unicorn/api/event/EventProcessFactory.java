// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// gives the app's handler for an event type, or null for none.
package com.qiyukf.unicorn.api.event;

public interface EventProcessFactory {
    UnicornEventBase eventOf(int type);
}
