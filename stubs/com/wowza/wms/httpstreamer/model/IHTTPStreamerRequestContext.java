// Stand-in for the streaming server's context of one HTTP streaming (chunk) request.
package com.wowza.wms.httpstreamer.model;

public class IHTTPStreamerRequestContext {

    private final int requestType;

    public IHTTPStreamerRequestContext(int requestType) {
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }
}
