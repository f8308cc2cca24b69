// Stand-in for the streaming server's MediaList segment: the renditions of one SMIL switch.
package com.wowza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaListSegment {

    private final List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();

    public List<MediaListRendition> getRenditions() {
        return renditions;
    }
}
