// Stand-in for the streaming server's parser of an HTTP streaming path:
// "live/_definst_/smil:list.smil/jwplayer.smil" is application live, instance _definst_, stream smil:list.smil;
// with no instance in the path ("live/smil:list.smil/jwplayer.smil") the instance is _definst_.
package com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.Arrays;

public class CupertinoStreamingURL {

    private String appName;
    private String appInstanceName = "_definst_";
    private String streamName;

    public CupertinoStreamingURL(String path, boolean hasFileName) {
        String[] parts = path.replaceAll("^/+", "").split("/");
        int end = hasFileName ? parts.length - 1 : parts.length;
        appName = parts[0];
        int start = 1;
        if (end - start >= 2) appInstanceName = parts[start++];
        if (start < end) streamName = String.join("/", Arrays.copyOfRange(parts, start, end));
    }

    public String getAppName() {
        return appName;
    }

    public String getAppInstanceName() {
        return appInstanceName;
    }

    public String getStreamName() {
        return streamName;
    }
}
