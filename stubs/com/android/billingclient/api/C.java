// Stand-in for the app-store billing service, which is not available here.
// A billing result: response code and debug message.
package com.android.billingclient.api;

public final class C {

    private final int responseCode;
    private final String debugMessage;

    C(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** Debug message. */
    public String a() {
        return debugMessage;
    }

    /** Response code; 0 means OK. */
    public int b() {
        return responseCode;
    }
}
