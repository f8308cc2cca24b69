// Stand-in for the streaming server's second listener of a stream's actions.
package com.wowza.wms.stream;

import com.wowza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify {

    void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);

    void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
