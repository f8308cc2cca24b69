// Stand-in for the streaming server's application instance: its properties and its connected sessions.
package com.wowza.wms.application;

import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IApplicationInstance {

    private final String name;
    private final IApplication application;
    private final WMSProperties properties;
    private final List<IClient> clients = new CopyOnWriteArrayList<IClient>();
    private final List<IHTTPStreamerSession> httpSessions = new CopyOnWriteArrayList<IHTTPStreamerSession>();
    private final List<RTPSession> rtpSessions = new CopyOnWriteArrayList<RTPSession>();

    public IApplicationInstance(IApplication application, String name, WMSProperties properties) {
        this.application = application;
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public IApplication getApplication() {
        return application;
    }

    public IVHost getVHost() {
        return application.getVHost();
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public List<IClient> getClients() {
        return clients;
    }

    public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
        return httpSessions;
    }

    public List<RTPSession> getRTPSessions() {
        return rtpSessions;
    }

    /** 2 marks a MediaList (SMIL); every other extension is read as plain media. */
    public int getMediaReaderContentType(String extension) {
        return "smil".equalsIgnoreCase(extension) ? 2 : 0;
    }

    /** The folder the instance's media and SMIL files are read from: content/ beside Application.xml. */
    public File getContentFolder() {
        return new File(new File(application.getConfigPath()).getAbsoluteFile().getParentFile(), "content");
    }
}
