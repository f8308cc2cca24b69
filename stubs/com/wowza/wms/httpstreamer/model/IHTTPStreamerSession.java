// Stand-in for the streaming server's HTTP streaming session (HLS; San Jose and MPEG-DASH extend it).
package com.wowza.wms.httpstreamer.model;

import com.wowza.wms.server.StandInSession;

import java.util.Map;

/**
 * A concrete class that the host builds, whereas the server's IHTTPStreamerSession is an
 * interface.
 */
public class IHTTPStreamerSession extends StandInSession {

    public IHTTPStreamerSession(String sessionId, String ip, String queryStr, String streamName, Map<String, String> headers) {
        super(sessionId, ip, queryStr, streamName, headers);
    }

    public String getSessionId() {
        return id;
    }

    public String getIpAddress() {
        return ip;
    }

    public String getQueryStr() {
        return queryStr;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getHTTPHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHTTPHeaderMap() {
        return headers;
    }

    public boolean isAcceptSession() {
        return isAccepted();
    }

    public boolean isValidated() {
        return isAccepted();
    }
}
