// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// the app's event hooks and the event type numbers.
package com.qiyukf.unicorn.api.event;

public class SDKEvents {
    /** Event type of a request to talk to staff; its entry is a RequestStaffEntry. */
    public static final int EVENT_REQUEST_STAFF = 0;

    public EventProcessFactory eventProcessFactory;
}
