// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// the chat window's look settings.
package com.qiyukf.unicorn.api;

public class UICustomization {
    public boolean hideKeyboardOnEnterConsult;
    public boolean titleCenter;
}
