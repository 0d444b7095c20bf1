// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// told each time the unread message count changes.
package com.qiyukf.unicorn.api;

public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
