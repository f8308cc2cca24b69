// Stand-in for the streaming server's media stream.
package com.wowza.wms.stream;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.rtp.model.RTPStream;

public interface IMediaStream {

    String getName();

    IClient getClient();

    RTPStream getRTPStream();

    IHTTPStreamerSession getHTTPStreamerSession();

    WMSProperties getProperties();

    void addClientListener(IMediaStreamActionNotify listener);

    void removeClientListener(IMediaStreamActionNotify listener);
}
