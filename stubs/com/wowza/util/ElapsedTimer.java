// Stand-in for the streaming server's session timer: the time since the session began.
package com.wowza.util;

public class ElapsedTimer {

    private final long startMillis = System.currentTimeMillis();

    public double getTimeSeconds() {
        return (System.currentTimeMillis() - startMillis) / 1000.0;
    }
}
