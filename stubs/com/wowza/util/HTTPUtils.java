// Stand-in for the streaming server's query string helpers.
package com.wowza.util;

import com.wowza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils {

    /** "a=1&b" gives {a: "1", b: ""}; names and values are URL-decoded. */
    public static Map<String, String> splitQueryStr(String queryStr) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : queryStr.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            map.put(HTTPStreamerUtils.urlDecode(name),
                    eq < 0 ? "" : HTTPStreamerUtils.urlDecode(pair.substring(eq + 1)));
        }
        return map;
    }

    /** The map as a query string again, its values URL-encoded when encode is set. */
    public static String assembleQueryStr(Map<String, String> map, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(entry.getKey()).append('=');
            try {
                sb.append(encode ? URLEncoder.encode(entry.getValue(), "UTF-8") : entry.getValue());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
