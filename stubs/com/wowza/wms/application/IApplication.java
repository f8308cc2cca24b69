// Stand-in for the streaming server's application: named after the folder of its Application.xml.
package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A concrete class that the host builds through its public constructor, whereas the server's
 * IApplication is an interface the server implements itself.
 */
public class IApplication {

    private final String name;
    private final File configFile;
    private final WMSProperties properties;
    private final IVHost vhost;
    private final Map<String, IApplicationInstance> instances = new HashMap<String, IApplicationInstance>();

    public IApplication(IVHost vhost, File configFile, WMSProperties properties) {
        this.vhost = vhost;
        this.configFile = configFile;
        this.name = configFile.getAbsoluteFile().getParentFile().getName();
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public String getConfigPath() {
        return configFile.getPath();
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public IVHost getVHost() {
        return vhost;
    }

    public IApplicationInstance getAppInstance(String instanceName) {
        return instances.get(instanceName);
    }

    public void addAppInstance(IApplicationInstance instance) {
        instances.put(instance.getName(), instance);
    }
}
