// Stand-in for the streaming server's traffic counter of a session; the host sets what it measured.
package com.wowza.util;

public class IOPerformanceCounter {

    private long messagesInBytes;
    private long messagesOutBytes;
    private double messagesInBytesRate;
    private double messagesOutBytesRate;

    public long getMessagesInBytes() {
        return messagesInBytes;
    }

    public long getMessagesOutBytes() {
        return messagesOutBytes;
    }

    public double getMessagesInBytesRate() {
        return messagesInBytesRate;
    }

    public double getMessagesOutBytesRate() {
        return messagesOutBytesRate;
    }

    /** The host's measurement: bytes per second coming in, counted up for one second. */
    public void setMessagesInBytesRate(double bytesPerSecond) {
        messagesInBytesRate = bytesPerSecond;
        messagesInBytes += (long) bytesPerSecond;
    }
}
