// Stand-in for the streaming server's RTP stream of a session: its name, query string and source address.
package com.wowza.wms.rtp.model;

public class RTPStream {

    private final RTPSession session;
    private final String streamName;

    public RTPStream(RTPSession session, String streamName) {
        this.session = session;
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getStreamQueryStr() {
        return session.getQueryStr();
    }

    public String getStreamSessionIp() {
        return session.getIp();
    }

    public RTPSession getSession() {
        return session;
    }

    public void setRefuseIncomingUDPConnections(boolean refuse) {
    }

    public void shutdown(RTPRequestStatus status) {
        session.shutdown();
    }
}
