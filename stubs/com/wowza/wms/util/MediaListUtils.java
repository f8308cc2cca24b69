// Stand-in for the streaming server's MediaList reader: parses a SMIL file of the instance's content folder.
package com.wowza.wms.util;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.medialist.MediaList;
import com.wowza.wms.medialist.MediaListRendition;
import com.wowza.wms.medialist.MediaListSegment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListUtils {

    /** Each <switch> becomes a segment of its <video> and <audio> renditions; null when there is no such file. */
    public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String extension, Object unused) {
        File file = new File(appInstance.getContentFolder(), streamName);
        if (!file.isFile()) return null;
        try {
            NodeList switches = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("switch");
            MediaList mediaList = new MediaList();
            for (int i = 0; i < switches.getLength(); i++) {
                MediaListSegment segment = new MediaListSegment();
                NodeList children = switches.item(i).getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node node = children.item(j);
                    if (node instanceof Element && ("video".equals(node.getNodeName()) || "audio".equals(node.getNodeName()))) {
                        Element e = (Element) node;
                        // Only src, width, height and system-bitrate are read in this stub, while
                        // the server's own SMIL reader also takes other rendition attributes, such
                        // as system-language.
                        segment.getRenditions().add(new MediaListRendition(e.getAttribute("src"), number(e, "width"),
                                number(e, "height"), number(e, "system-bitrate")));
                    }
                }
                mediaList.getSegments().add(segment);
            }
            return mediaList;
        } catch (Exception e) {
            return null;
        }
    }

    private static int number(Element element, String attribute) {
        String value = element.getAttribute(attribute);
        return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
