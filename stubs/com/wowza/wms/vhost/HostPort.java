// Stand-in for the streaming server's host port that an HTTP provider is bound to.
package com.wowza.wms.vhost;

public class HostPort {
}
