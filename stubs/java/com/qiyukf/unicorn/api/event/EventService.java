// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// asks for a staff member; the stand-in records each request.
package com.qiyukf.unicorn.api.event;

import java.util.ArrayList;
import java.util.List;

public class EventService {
    private static final List<Boolean> sRequests = new ArrayList<>();

    public static synchronized void requestStaff(boolean humanOnly) {
        sRequests.add(humanOnly);
    }

    /** Test-facing: the humanOnly flag of each requestStaff call so far, oldest first. */
    public static synchronized List<Boolean> getRequests() {
        return new ArrayList<>(sRequests);
    }
}
