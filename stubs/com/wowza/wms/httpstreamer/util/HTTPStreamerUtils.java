// Stand-in for the streaming server's HTTP streaming helpers.
package com.wowza.wms.httpstreamer.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HTTPStreamerUtils {

    public static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
