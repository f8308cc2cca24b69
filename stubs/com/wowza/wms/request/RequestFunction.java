// Stand-in for the streaming server's handle of an RTMP call; the module only hands it on.
package com.wowza.wms.request;

public class RequestFunction {
}
