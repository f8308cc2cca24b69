// Stand-in for the streaming server's base of HTTP providers: its binding and properties.
package com.wowza.wms.http;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.IVHost;

public class HTTProvider2Base {

    protected IVHost vhost;
    protected WMSProperties properties = new WMSProperties();

    public void onBind(IVHost vhost, HostPort hostPort) {
        this.vhost = vhost;
    }

    public void setProperties(WMSProperties properties) {
        this.properties = properties;
    }

    /** A provider that asks for no authentication ("authenticationMethod" none) lets every request through. */
    public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        if ("none".equalsIgnoreCase(properties.getPropertyStr("authenticationMethod", "none"))) return true;
        resp.setResponseCode(401);
        return false;
    }
}
