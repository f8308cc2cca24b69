// Stand-in for the streaming server's HTTP request: its query string and headers ("context" is the path).
package com.wowza.wms.http;

import java.util.Map;

public class IHTTPRequest {

    private final String queryString;
    private final Map<String, String> headers;

    public IHTTPRequest(String queryString, Map<String, String> headers) {
        this.queryString = queryString;
        this.headers = headers;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
