// Stand-in for the streaming server's MediaList: the segments read from a SMIL file.
package com.wowza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaList {

    private final List<MediaListSegment> segments = new ArrayList<MediaListSegment>();

    public List<MediaListSegment> getSegments() {
        return segments;
    }

    public MediaListSegment getFirstSegment() {
        return segments.isEmpty() ? null : segments.get(0);
    }

    public String toSMILString() {
        StringBuilder sb = new StringBuilder("<smil>\n\t<head>\n\t</head>\n\t<body>\n");
        for (MediaListSegment segment : segments) {
            sb.append("\t\t<switch>\n");
            for (MediaListRendition r : segment.getRenditions()) {
                sb.append("\t\t\t<video src=\"").append(r.getName()).append("\" system-bitrate=\"").append(r.getBitrateTotal())
                        .append("\" width=\"").append(r.getWidth()).append("\" height=\"").append(r.getHeight()).append("\"/>\n");
            }
            sb.append("\t\t</switch>\n");
        }
        return sb.append("\t</body>\n</smil>\n").toString();
    }
}
