// Stand-in for what the streaming server keeps of any connected session: what the host gave it when it
// connected, and the outcome that the module set (accepted, rejected, shut down, redirected).
package com.wowza.wms.server;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;

import java.util.Map;

public class StandInSession {

    protected final String id;
    protected final String ip;
    protected final String queryStr;
    protected final String streamName;
    protected final Map<String, String> headers;
    protected final WMSProperties properties = new WMSProperties();
    protected final ElapsedTimer elapsedTime = new ElapsedTimer();
    protected final IOPerformanceCounter ioCounter = new IOPerformanceCounter();
    protected final long connectTime = System.currentTimeMillis();
    private boolean accepted, rejected, shutDown;
    private String redirectUrl;

    /** headers are keyed in lower case; "user-agent", "referer" and "secure" are read from them too. */
    public StandInSession(String id, String ip, String queryStr, String streamName, Map<String, String> headers) {
        this.id = id;
        this.ip = ip;
        this.queryStr = queryStr;
        this.streamName = streamName;
        this.headers = headers;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public ElapsedTimer getElapsedTime() {
        return elapsedTime;
    }

    public double getTimeRunningSeconds() {
        return elapsedTime.getTimeSeconds();
    }

    public String getUserAgent() {
        return headers.get("user-agent");
    }

    public String getReferrer() {
        return headers.get("referer");
    }

    public boolean isSecure() {
        return "true".equals(headers.get("secure"));
    }

    public IOPerformanceCounter getIOPerformanceCounter() {
        return ioCounter;
    }

    public synchronized void acceptSession() {
        accepted = true;
    }

    public synchronized void rejectSession() {
        rejected = true;
    }

    public synchronized void shutdown() {
        shutDown = true;
    }

    public synchronized void redirectSession(String url) {
        redirectUrl = url;
    }

    /** A session that is rejected, shut down or sent elsewhere has ended. */
    public synchronized boolean isEnded() {
        return rejected || shutDown || redirectUrl != null;
    }

    public synchronized String getOutcome() {
        if (rejected) return "rejected";
        if (shutDown) return "shut down";
        if (redirectUrl != null) return "redirected to " + redirectUrl;
        return accepted ? "accepted" : "pending";
    }

    public synchronized boolean isAccepted() {
        return accepted;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", " + ip + "]";
    }
}
