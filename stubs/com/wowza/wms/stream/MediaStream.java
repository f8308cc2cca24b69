// Stand-in for the streaming server's media stream: tied to the RTMP client, HTTP session or RTP stream
// that carries it, with the listeners the module adds.
package com.wowza.wms.stream;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.rtp.model.RTPStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream implements IMediaStream {

    public static final String BASE_STREAM_EXT = "flv";

    private final String name;
    private final IClient client;
    private final IHTTPStreamerSession httpSession;
    private final RTPStream rtpStream;
    private final WMSProperties properties = new WMSProperties();
    private final List<IMediaStreamActionNotify> listeners = new CopyOnWriteArrayList<IMediaStreamActionNotify>();

    public MediaStream(String name, IClient client, IHTTPStreamerSession httpSession, RTPStream rtpStream) {
        this.name = name;
        this.client = client;
        this.httpSession = httpSession;
        this.rtpStream = rtpStream;
    }

    public String getName() {
        return name;
    }

    public IClient getClient() {
        return client;
    }

    public RTPStream getRTPStream() {
        return rtpStream;
    }

    public IHTTPStreamerSession getHTTPStreamerSession() {
        return httpSession;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public void addClientListener(IMediaStreamActionNotify listener) {
        listeners.add(listener);
    }

    public void removeClientListener(IMediaStreamActionNotify listener) {
        listeners.remove(listener);
    }

    public List<IMediaStreamActionNotify> getClientListeners() {
        return listeners;
    }
}
