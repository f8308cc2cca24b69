// Stand-in for the streaming server's virtual host: its name and its applications.
package com.wowza.wms.vhost;

import com.wowza.wms.application.IApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * IVHost is a concrete class in this stub that is built from a name, whereas the server's IVHost
 * is an interface.
 */
public class IVHost {

    private final String name;
    private final Map<String, IApplication> applications = new HashMap<String, IApplication>();

    public IVHost(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public IApplication getApplication(String applicationName) {
        return applications.get(applicationName);
    }

    public void addApplication(IApplication application) {
        applications.put(application.getName(), application);
    }
}
