// Stand-in for the streaming server's listener of a stream's actions.
package com.wowza.wms.stream;

public interface IMediaStreamActionNotify {

    void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

    void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

    void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

    void onPause(IMediaStream stream, boolean isPause, double location);

    void onSeek(IMediaStream stream, double location);

    void onStop(IMediaStream stream);
}
