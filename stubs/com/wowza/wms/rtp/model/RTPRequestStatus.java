// Stand-in for the streaming server's RTSP request status.
package com.wowza.wms.rtp.model;

public class RTPRequestStatus {
}
