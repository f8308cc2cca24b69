// Stand-in for the streaming server's HTTP response: status, headers and body, read back by the host.
package com.wowza.wms.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A concrete class the host reads back, whereas the server's IHTTPResponse is an interface.
 */
public class IHTTPResponse {

    private int responseCode = 200;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public OutputStream getOutputStream() {
        return body;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public String getBody() {
        return new String(body.toByteArray());
    }
}
