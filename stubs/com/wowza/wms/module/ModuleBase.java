// Stand-in for the streaming server's module base class: a module's logger, and the hand-on of an RTMP
// call (play, publish) to the server once the module let it through.
package com.wowza.wms.module;

import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.request.RequestFunction;

public class ModuleBase {

    private final WMSLogger logger = WMSLoggerFactory.getLogger(getClass());

    public WMSLogger getLogger() {
        return logger;
    }

    public void invokePrevious(IClient client, RequestFunction function, AMFDataList params) {
        client.passOn(params);
    }

    public void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params) {
        client.passOn(params);
    }

    public static String getParamString(AMFDataList params, int index) {
        return params.getString(index);
    }
}
