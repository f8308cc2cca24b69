// Stand-in for the streaming server's crossdomain.xml handler: writes a policy that lets any domain in.
package com.wowza.wms.http;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.vhost.IVHost;

import java.io.IOException;

public class HTTPCrossdomainHandler {

    public void setVHost(IVHost vhost) {
    }

    public void setProperties(WMSProperties properties) {
    }

    public void handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        String policy = "<?xml version=\"1.0\"?>\n<cross-domain-policy>\n\t<allow-access-from domain=\"*\"/>\n</cross-domain-policy>\n";
        resp.setHeader("Content-Type", "text/xml");
        try {
            resp.getOutputStream().write(policy.getBytes("UTF-8"));
        } catch (IOException e) {
            resp.setResponseCode(500);
        }
    }
}
