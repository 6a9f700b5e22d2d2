// Stand-in for the FairBid SDK entry point: records that it was started.
package com.fyber;

import android.app.Activity;

public class FairBid {

    private static boolean started;

    public static void start(String appId, Activity activity) {
        started = true;
    }

    public static boolean assertStarted() {
        return started;
    }
}
