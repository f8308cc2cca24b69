// Stand-in for the streaming server's stream name helpers.
package com.wowza.wms.util;

public class ModuleUtils {

    /** "smil:list.smil" gives {"list.smil", "smil"}; a name with no prefix gives {name, defaultExt}. */
    public static String[] decodeStreamExtension(String streamName, String defaultExt) {
        int colon = streamName.indexOf(':');
        if (colon <= 0) return new String[] {streamName, defaultExt};
        return new String[] {streamName.substring(colon + 1), streamName.substring(0, colon)};
    }
}
