// Stand-in for the streaming server's logger factory.
package com.wowza.wms.logging;

public class WMSLoggerFactory {

    public static WMSLogger getLogger(Class<?> type) {
        return new WMSLogger(type.getName());
    }
}
