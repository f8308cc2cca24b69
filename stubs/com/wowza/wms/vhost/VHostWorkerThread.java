// Stand-in for the streaming server's worker thread of a virtual host.
package com.wowza.wms.vhost;

public class VHostWorkerThread extends Thread {

    public VHostWorkerThread(IVHost vhost) {
        super("VHostWorkerThread-" + vhost.getName());
    }
}
