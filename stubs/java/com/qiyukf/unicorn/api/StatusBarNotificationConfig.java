// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// the status-bar notification settings (none are set by the SDK).
package com.qiyukf.unicorn.api;

public class StatusBarNotificationConfig {
}
