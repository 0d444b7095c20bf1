// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// where a chat was opened from and how it is routed.
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public final String uri;
    public final String title;
    public final String custom;
    public boolean robotFirst;
    public long robotId;
    public int vipLevel;
    public long groupId;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
