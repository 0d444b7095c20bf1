// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// the request-staff event's data.
package com.qiyukf.unicorn.api.event.entry;

public class RequestStaffEntry {
    private boolean robotFirst;
    private final boolean humanOnly;

    public RequestStaffEntry(boolean robotFirst, boolean humanOnly) {
        this.robotFirst = robotFirst;
        this.humanOnly = humanOnly;
    }

    public boolean isRobotFirst() {
        return robotFirst;
    }

    public void setRobotFirst(boolean robotFirst) {
        this.robotFirst = robotFirst;
    }

    public boolean isHumanOnly() {
        return humanOnly;
    }

    @Override
    public String toString() {
        return "RequestStaffEntry{robotFirst=" + robotFirst + ", humanOnly=" + humanOnly + "}";
    }
}
