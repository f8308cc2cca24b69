// Stand-in for the streaming server's MediaList rendition: one <video> or <audio> of a SMIL switch.
package com.wowza.wms.medialist;

public class MediaListRendition {

    private final String name;
    private final int width;
    private final int height;
    private final int bitrateTotal;

    public MediaListRendition(String name, int width, int height, int bitrateTotal) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.bitrateTotal = bitrateTotal;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrateTotal() {
        return bitrateTotal;
    }

    public int getType() {
        return 0;
    }
}
