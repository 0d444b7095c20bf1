// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// chat-session lifecycle options (none are set by the SDK).
package com.qiyukf.unicorn.api.lifecycle;

public class SessionLifeCycleOptions {
}
