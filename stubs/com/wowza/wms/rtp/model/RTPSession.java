// Stand-in for the streaming server's RTP/RTSP session.
package com.wowza.wms.rtp.model;

import com.wowza.wms.server.StandInSession;

import java.io.Closeable;
import java.util.Map;

public class RTPSession extends StandInSession {

    private final RTPStream rtspStream;

    public RTPSession(String sessionId, String ip, String queryStr, String streamName, Map<String, String> headers) {
        super(sessionId, ip, queryStr, streamName, headers);
        rtspStream = streamName == null ? null : new RTPStream(this, streamName);
    }

    public String getSessionId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getQueryStr() {
        return queryStr;
    }

    public RTPStream getRTSPStream() {
        return rtspStream;
    }

    /** The session's network connection; closing it ends the session. */
    public Closeable getIoSession() {
        return this::shutdown;
    }

    public void setRedirectSession(boolean redirect) {
    }

    public void setRedirectSessionURL(String url) {
        redirectSession(url);
    }
}
