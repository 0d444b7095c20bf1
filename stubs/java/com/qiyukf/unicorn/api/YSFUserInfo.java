// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// the user shown to the staff (id and a JSON-array text of items).
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String data;
}
