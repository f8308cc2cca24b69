// Stand-in for the streaming server's San Jose (HDS) HTTP streaming session.
package com.wowza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.Map;

public class HTTPStreamerSessionSanJose extends IHTTPStreamerSession {

    public HTTPStreamerSessionSanJose(String sessionId, String ip, String queryStr, String streamName, Map<String, String> headers) {
        super(sessionId, ip, queryStr, streamName, headers);
    }
}
