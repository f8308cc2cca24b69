// Stand-in for the streaming server's MPEG-DASH HTTP streaming session.
package com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends IHTTPStreamerSession {

    public HTTPStreamerSessionMPEGDash(String sessionId, String ip, String queryStr, String streamName, Map<String, String> headers) {
        super(sessionId, ip, queryStr, streamName, headers);
    }
}
