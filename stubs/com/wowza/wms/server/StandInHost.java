// Stand-in for the streaming server as a host program: it loads the module into one application instance
// the way the server does, then takes one command a line and plays the server's part in it (sessions
// connecting, calls, streams, traffic, HTTP requests), printing what came of each. See README.md.
package com.wowza.wms.server;

import com.evvinia.Wrench;
import com.evvinia.WrenchHTTProviderMediaList;
import com.evvinia.domain.StreamUser;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.http.IHTTPRequest;
import com.wowza.wms.http.IHTTPResponse;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.wowza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.rtp.model.RTPStream;
import com.wowza.wms.stream.IMediaStreamActionNotify;
import com.wowza.wms.stream.IMediaStreamActionNotify2;
import com.wowza.wms.stream.MediaStream;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInHost {

    private final IVHost vhost = new IVHost("_defaultVHost_");
    private final IApplicationInstance instance;
    private final Wrench wrench = new Wrench();
    private final WrenchHTTProviderMediaList mediaListProvider = new WrenchHTTProviderMediaList();
    private final Map<String, StandInSession> sessions = new LinkedHashMap<String, StandInSession>();
    private final Map<String, String> protocols = new HashMap<String, String>();
    private final Map<String, MediaStream> streams = new HashMap<String, MediaStream>();
    private Thread sweeper;

    /** An application named after the folder of applicationXml, with instance _definst_ holding these properties. */
    public StandInHost(File applicationXml, Map<String, String> properties) {
        IApplication application = new IApplication(vhost, applicationXml, toProperties(properties));
        vhost.addApplication(application);
        instance = new IApplicationInstance(application, "_definst_", toProperties(properties));
        application.addAppInstance(instance);
    }

    /** The Property names and values in the Properties of the Application of an Application.xml. */
    public static Map<String, String> readProperties(File applicationXml) throws Exception {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        Element application = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(applicationXml)
                .getElementsByTagName("Application").item(0);
        // Only Properties placed directly under Application are read. The server's Application.xml
        // also holds Properties inside sections such as Streams, HTTPStreamer and RTP, and those
        // are skipped here. Its Modules list is not read either, because the host builds the
        // module itself. A Property with no Name or Value element gets an empty string for it.
        for (Element list : children(application, "Properties")) {
            for (Element property : children(list, "Property")) {
                properties.put(text(property, "Name"), text(property, "Value"));
            }
        }
        return properties;
    }

    public void start() {
        wrench.onAppStart(instance);
        // The provider is bound with empty properties, so its authenticationMethod falls back to
        // none and every request passes. The server takes a provider's authentication method from
        // its VHost.xml entry.
        mediaListProvider.setProperties(new WMSProperties());
        mediaListProvider.onBind(vhost, new HostPort());
        // sessions that the module drops from its own threads (monitor, public mode, web UI) end here
        sweeper = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    endDroppedSessions();
                }
            }
        }, "StandInHost session sweeper");
        sweeper.setDaemon(true);
        sweeper.start();
    }

    public void stop() {
        if (sweeper != null) sweeper.interrupt();
        wrench.onAppStop(instance);
    }

    public Wrench getModule() {
        return wrench;
    }

    public IApplicationInstance getApplicationInstance() {
        return instance;
    }

    public StandInSession getSession(String id) {
        return sessions.get(id);
    }

    /** Carries out one command line and returns what it prints. */
    public String execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                synchronized (this) {
                    endDroppedSessions();
                }
                return "waited " + words[1] + "s";
            }
            synchronized (this) {
                String result = run(words);
                endDroppedSessions();
                return result;
            }
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    private String run(String[] words) throws Exception {
        switch (words[0]) {
            case "connect":
                return connect(words);
            case "request": {
                IHTTPStreamerSession session = (IHTTPStreamerSession) session(words[1]);
                Map<String, String> options = options(words, 2);
                // the request as it came: it may come from another address or carry another query
                IHTTPStreamerSession request = new IHTTPStreamerSession(session.getSessionId(), option(options, "ip", session.getIpAddress()),
                        option(options, "query", session.getQueryStr()), session.getStreamName(), session.getHTTPHeaderMap());
                wrench.onHTTPStreamerRequest(request, new IHTTPStreamerRequestContext(Integer.parseInt(options.get("type"))));
                if (!request.isEnded()) return "request served";
                session.rejectSession();
                session.shutdown();
                return "request refused, " + words[1] + " " + session.getOutcome();
            }
            case "play":
            case "publish": {
                IClient client = (IClient) session(words[1]);
                int before = client.getPassedOnCount();
                // The call carries only the stream name. The start, duration and reset arguments
                // that a client's play can add are absent, and so is the live, record or append
                // type of a publish.
                AMFDataList params = new AMFDataList(words[0], 0, null, words[2]);
                if (words[0].equals("play")) wrench.play(client, new RequestFunction(), params);
                else wrench.publish(client, new RequestFunction(), params);
                return words[0] + " " + words[2] + (client.getPassedOnCount() > before ? " went through" : " refused, " + words[1] + " " + client.getOutcome());
            }
            case "stream":
                return stream(words);
            case "traffic":
                // Each command sets the in-rate and adds that many bytes to the in-total once, as
                // if one second of traffic had passed. The server's counters keep accumulating
                // over time, while here they change only when the host sets them.
                session(words[1]).getIOPerformanceCounter().setMessagesInBytesRate(Double.parseDouble(words[2]));
                return words[1] + " in-rate " + words[2] + " B/s";
            case "disconnect":
                end(words[1]);
                return words[1] + " disconnected";
            case "get":
                return get(words[1]);
            case "list": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, StandInSession> entry : sessions.entrySet()) {
                    sb.append(describe(entry.getKey(), entry.getValue())).append('\n');
                }
                return sb.length() == 0 ? "no sessions" : sb.toString().trim();
            }
            case "quit":
                stop();
                return "stopped";
            default:
                return "unknown command: " + words[0];
        }
    }

    private String connect(String[] words) {
        String protocol = words[1], id = words[2];
        if (sessions.containsKey(id)) return "error: session " + id + " exists";
        Map<String, String> options = options(words, 3);
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (option.getKey().startsWith("header:")) headers.put(option.getKey().substring(7).toLowerCase(), option.getValue());
        }
        putIfSet(headers, "user-agent", options.get("agent"));
        putIfSet(headers, "referer", options.get("referrer"));
        putIfSet(headers, "secure", options.get("secure"));
        String ip = options.get("ip"), query = options.get("query"), stream = options.get("stream");

        StandInSession session;
        protocols.put(id, protocol);
        switch (protocol) {
            case "rtmp":
                IClient client = new IClient(Integer.parseInt(id), ip, query, headers);
                sessions.put(id, client);
                instance.getClients().add(client);
                wrench.onConnect(client, new RequestFunction(), new AMFDataList("connect"));
                session = client;
                break;
            case "http":
            case "sanjose":
            case "dash":
                IHTTPStreamerSession http = protocol.equals("http") ? new IHTTPStreamerSession(id, ip, query, stream, headers)
                        : protocol.equals("sanjose") ? new HTTPStreamerSessionSanJose(id, ip, query, stream, headers)
                        : new HTTPStreamerSessionMPEGDash(id, ip, query, stream, headers);
                sessions.put(id, http);
                instance.getHTTPStreamerSessions().add(http);
                if (protocol.equals("http")) wrench.onHTTPSessionCreate(http);
                else if (protocol.equals("sanjose")) wrench.onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) http);
                else wrench.onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash) http);
                session = http;
                break;
            case "rtp":
                RTPSession rtp = new RTPSession(id, ip, query, stream, headers);
                sessions.put(id, rtp);
                instance.getRTPSessions().add(rtp);
                wrench.onRTPSessionCreate(rtp);
                session = rtp;
                break;
            default:
                protocols.remove(id);
                return "unknown protocol: " + protocol;
        }
        return describe(id, session);
    }

    private String stream(String[] words) {
        String name = words[1], action = words[2];
        MediaStream stream = streams.get(name);
        if (action.equals("create")) {
            StandInSession session = words.length > 3 ? session(words[3]) : null;
            RTPStream rtpStream = null;
            if (session instanceof RTPSession) {
                rtpStream = ((RTPSession) session).getRTSPStream() != null ? ((RTPSession) session).getRTSPStream() : new RTPStream((RTPSession) session, name);
            }
            stream = new MediaStream(name, session instanceof IClient ? (IClient) session : null,
                    session instanceof IHTTPStreamerSession ? (IHTTPStreamerSession) session : null, rtpStream);
            streams.put(name, stream);
            wrench.onStreamCreate(stream);
            return "stream " + name + " created with " + stream.getClientListeners().size() + " listener(s)";
        }
        if (stream == null) return "error: no stream " + name;
        for (IMediaStreamActionNotify listener : stream.getClientListeners()) {
            switch (action) {
                case "publish": listener.onPublish(stream, name, false, false); break;
                case "play": listener.onPlay(stream, name, 0, -1, 1); break;
                case "pause": listener.onPause(stream, true, 0); break;
                case "pauseraw": ((IMediaStreamActionNotify2) listener).onPauseRaw(stream, true, 0); break;
                case "stop": listener.onStop(stream); break;
                case "unpublish": listener.onUnPublish(stream, name, false, false); break;
                case "destroy": break;
                default: return "unknown stream action: " + action;
            }
        }
        if (action.equals("destroy")) {
            wrench.onStreamDestroy(stream);
            streams.remove(name);
        }
        StandInSession owner = stream.getClient() != null ? stream.getClient() : stream.getHTTPStreamerSession() != null
                ? stream.getHTTPStreamerSession() : stream.getRTPStream() != null ? stream.getRTPStream().getSession() : null;
        return "stream " + name + " " + action + (owner == null ? "" : ", session " + owner.getOutcome());
    }

    private String get(String pathAndQuery) {
        int q = pathAndQuery.indexOf('?');
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("host", "localhost:1935");
        headers.put("context", (q < 0 ? pathAndQuery : pathAndQuery.substring(0, q)).replaceAll("^/+", ""));
        IHTTPResponse response = new IHTTPResponse();
        // Every get goes to this one provider, whatever the path. The server picks a provider by
        // the request filters in VHost.xml.
        mediaListProvider.onHTTPRequest(vhost, new IHTTPRequest(q < 0 ? null : pathAndQuery.substring(q + 1), headers), response);
        return "HTTP " + response.getResponseCode() + (response.getBody().isEmpty() ? "" : "\n" + response.getBody());
    }

    /** Sessions that the module rejected, shut down or redirected leave the instance, with their destroy callback. */
    private void endDroppedSessions() {
        for (Map.Entry<String, StandInSession> entry : sessions.entrySet()) {
            if (entry.getValue().isEnded()) end(entry.getKey());
        }
    }

    private void end(String id) {
        StandInSession session = session(id);
        if (session instanceof IClient && instance.getClients().remove(session)) {
            wrench.onDisconnect((IClient) session);
        } else if (session instanceof RTPSession && instance.getRTPSessions().remove(session)) {
            wrench.onRTPSessionDestroy((RTPSession) session);
        } else if (session instanceof IHTTPStreamerSession && instance.getHTTPStreamerSessions().remove(session)) {
            if (session instanceof HTTPStreamerSessionSanJose) wrench.onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose) session);
            else if (session instanceof HTTPStreamerSessionMPEGDash) wrench.onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash) session);
            else wrench.onHTTPSessionDestroy((IHTTPStreamerSession) session);
        }
    }

    private String describe(String id, StandInSession session) {
        Object user = session.getProperties().getProperty("u");
        return id + " " + protocols.get(id) + " " + session.getOutcome() + " user=" + (user instanceof StreamUser ? ((StreamUser) user).getUsername() : "-");
    }

    private StandInSession session(String id) {
        StandInSession session = sessions.get(id);
        if (session == null) throw new IllegalArgumentException("no session " + id);
        return session;
    }

    private static Map<String, String> options(String[] words, int from) {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) options.put(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        return options;
    }

    private static String option(Map<String, String> options, String name, String defaultValue) {
        return options.containsKey(name) ? options.get(name) : defaultValue;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) map.put(key, value);
    }

    private static WMSProperties toProperties(Map<String, String> map) {
        WMSProperties properties = new WMSProperties();
        for (Map.Entry<String, String> entry : map.entrySet()) properties.setProperty(entry.getKey(), entry.getValue());
        return properties;
    }

    private static Iterable<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) result.add((Element) node);
        }
        return result;
    }

    private static String text(Element parent, String name) {
        for (Element child : children(parent, name)) return child.getTextContent().trim();
        return "";
    }

    public static void main(String[] args) throws Exception {
        Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%-5p %m%n"), ConsoleAppender.SYSTEM_ERR));
        Logger.getRootLogger().setLevel(Level.INFO);
        File applicationXml = new File(args.length > 0 ? args[0] : "example/live/Application.xml");
        StandInHost host = new StandInHost(applicationXml, readProperties(applicationXml));
        host.start();
        System.out.println("Application " + host.instance.getApplication().getName() + "/_definst_ started; type commands, quit to stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.trim().isEmpty()) System.out.println(host.execute(line));
        }
        System.out.println(host.execute("quit"));
        System.exit(0);
    }
}
