// Stand-in for the customer-service chat SDK (a remote service that can't be reached here): it keeps
// the options, user info and listeners it is given, runs the request-staff event through the app's
// factory when a chat opens, and counts unread staff messages. No chat screen is shown.
package com.qiyukf.unicorn.api;

import android.content.Context;

import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.EventProcessFactory;
import com.qiyukf.unicorn.api.event.SDKEvents;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;

import java.util.ArrayList;
import java.util.List;

public class Unicorn {
    /** Outcomes of the request-staff event, as its handler reported them. */
    public static final String OUTCOME_PROCESSED = "processed";
    public static final String OUTCOME_NOT_PROCESSED = "notProcessed";
    public static final String OUTCOME_INTERCEPTED = "intercepted";

    private static String sAppKey;
    private static YSFOptions sOptions;
    private static UnicornImageLoader sImageLoader;
    private static YSFUserInfo sUserInfo;
    private static final List<UnreadCountChangeListener> sListeners = new ArrayList<>();
    private static int sUnreadCount;
    private static String sChatTitle;
    private static ConsultSource sSource;
    private static String sStaffOutcome;

    public static synchronized boolean init(Context context, String appKey, YSFOptions options,
                                            UnicornImageLoader imageLoader) {
        sAppKey = appKey;
        sOptions = options;
        sImageLoader = imageLoader;
        return true;
    }

    public static synchronized void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        sListeners.remove(listener);
        if (add) {
            sListeners.add(listener);
        }
    }

    public static synchronized void setUserInfo(YSFUserInfo userInfo) {
        sUserInfo = userInfo;
    }

    /**
     * Opens the chat: its messages count as read, and the request-staff event goes through the
     * factory of the options given to init (robotFirst from the source, not human-only).
     */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        UnicornEventBase event = null;
        synchronized (Unicorn.class) {
            sChatTitle = title;
            sSource = source;
            sStaffOutcome = null;
            if (sOptions != null && sOptions.sdkEvents != null && sOptions.sdkEvents.eventProcessFactory != null) {
                EventProcessFactory factory = sOptions.sdkEvents.eventProcessFactory;
                event = factory.eventOf(SDKEvents.EVENT_REQUEST_STAFF);
            }
        }
        setUnreadCount(0);
        if (event == null) {
            return;
        }
        RequestStaffEntry entry = new RequestStaffEntry(source != null && source.robotFirst, false);
        @SuppressWarnings("unchecked")
        UnicornEventBase<RequestStaffEntry> staffEvent = (UnicornEventBase<RequestStaffEntry>) event;
        staffEvent.onEvent(entry, context, new EventCallback<RequestStaffEntry>() {
            @Override
            public void onProcessEventSuccess(RequestStaffEntry result) {
                recordOutcome(OUTCOME_PROCESSED);
            }

            @Override
            public void onNotPorcessEvent() {
                recordOutcome(OUTCOME_NOT_PROCESSED);
            }

            @Override
            public void onInterceptEvent() {
                recordOutcome(OUTCOME_INTERCEPTED);
            }
        });
    }

    private static synchronized void recordOutcome(String outcome) {
        sStaffOutcome = outcome;
    }

    public static synchronized int getUnreadCount() {
        return sUnreadCount;
    }

    /** Ends the user's session: the user info and unread count are dropped. */
    public static void logout() {
        synchronized (Unicorn.class) {
            sUserInfo = null;
        }
        setUnreadCount(0);
    }

    /** Drops the cached messages, and with them the unread count. */
    public static void clearCache() {
        setUnreadCount(0);
    }

    /**
     * Test-facing entry point of the stand-in: "a staff message arrived". Raises the unread count
     * by one and tells every UnreadCountChangeListener.
     */
    public static void receiveMessage() {
        int count;
        synchronized (Unicorn.class) {
            count = sUnreadCount + 1;
        }
        setUnreadCount(count);
    }

    private static void setUnreadCount(int count) {
        List<UnreadCountChangeListener> listeners;
        synchronized (Unicorn.class) {
            if (sUnreadCount == count) {
                return;
            }
            sUnreadCount = count;
            listeners = new ArrayList<>(sListeners);
        }
        for (UnreadCountChangeListener listener : listeners) {
            listener.onUnreadCountChange(count);
        }
    }

    // Test-facing accessors of what the stand-in was given.

    public static synchronized YSFUserInfo getUserInfo() {
        return sUserInfo;
    }

    /** Title of the last chat opened, or null. */
    public static synchronized String getChatTitle() {
        return sChatTitle;
    }

    /** Source of the last chat opened, or null. */
    public static synchronized ConsultSource getConsultSource() {
        return sSource;
    }

    /** What the request-staff handler did in the last chat opened (OUTCOME_*), null if not run. */
    public static synchronized String getRequestStaffOutcome() {
        return sStaffOutcome;
    }
}
