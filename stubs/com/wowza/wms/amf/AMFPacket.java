// Stand-in for the streaming server's AMF packet; the module never reads one.
package com.wowza.wms.amf;

public class AMFPacket {
}
