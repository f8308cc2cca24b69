// Stand-in for the streaming server's RTMP client.
package com.wowza.wms.client;

import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.server.StandInSession;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.MediaStream;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IClient extends StandInSession {

    private final int clientId;
    private final List<IMediaStream> playStreams = new CopyOnWriteArrayList<IMediaStream>();
    private int passedOn;

    public IClient(int clientId, String ip, String queryStr, Map<String, String> headers) {
        super(String.valueOf(clientId), ip, queryStr, null, headers);
        this.clientId = clientId;
    }

    public int getClientId() {
        return clientId;
    }

    public String getIp() {
        return ip;
    }

    public String getQueryStr() {
        return queryStr;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public String getFlashVer() {
        return getUserAgent();
    }

    public List<IMediaStream> getPlayStreams() {
        return playStreams;
    }

    public int getPlayStreamCount() {
        return playStreams.size();
    }

    public IOPerformanceCounter getMediaIOPerformanceCounter() {
        return ioCounter;
    }

    public void acceptConnection() {
        acceptSession();
    }

    public void rejectConnection() {
        rejectSession();
    }

    public void shutdownClient() {
        shutdown();
    }

    public void setShutdownClient(boolean shutdown) {
        if (shutdown) shutdown();
    }

    public void redirectConnection(String url) {
        redirectSession(url);
    }

    /** The server carries out a call the module handed on: a play gives the client a play stream. */
    public synchronized void passOn(AMFDataList params) {
        // Nothing is actually played or published, unlike on the server: the handed-on call is
        // only counted, and a play adds a play stream named by parameter 3.
        passedOn++;
        if ("play".equals(params.getString(0))) playStreams.add(new MediaStream(params.getString(3), this, null, null));
    }

    public synchronized int getPassedOnCount() {
        return passedOn;
    }
}
