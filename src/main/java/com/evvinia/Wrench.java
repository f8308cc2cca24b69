/*
 * Serves as a streaming-server module that authorizes every RTMP, RTP and HTTP-streamer client by
 * a token in its query string, and records what those clients do. onAppStart reads the application
 * properties into a shared Configuration and builds the token resolver, token hasher, JDBC pool,
 * event publisher, background threads and optional web UI that later callbacks rely on. Each
 * connect callback wraps its session in a Connection and funnels into onConnect, which runs
 * bypass, encoder, auto-accept ticket and full-check paths. The disconnect callbacks funnel into
 * onDisconnect, and play/publish add per-stream authorization for RTMP. The session maps, ticket
 * map and duplicate sets are shared across callback threads.
 */
package com.evvinia;

import com.google.gson.Gson;
import com.evvinia.common.HasApplication;
import com.evvinia.common.HasApplicationInstance;
import com.evvinia.common.LoggingJdbcTemplate;
import com.evvinia.common.ThreadSafeLogger;
import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.Connection;
import com.evvinia.domain.ConcurrencyCheckMode;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.HttpConnection;
import com.evvinia.domain.RtpConnection;
import com.evvinia.domain.StreamUser;
import com.evvinia.domain.UsageToken;
import com.evvinia.service.Md5TokenHasher;
import com.evvinia.service.PlainTextTokenHasher;
import com.evvinia.service.Sha512TokenHasher;
import com.evvinia.service.TokenHasher;
import com.evvinia.service.TokenResolver;
import com.evvinia.service.impl.FixTokenResolver;
import com.evvinia.service.impl.HttpTokenResolver;
import com.evvinia.service.impl.SqlTokenResolver;
import com.evvinia.wrench.IpRange;
import com.evvinia.wrench.StreamActionNotifier;
import com.evvinia.wrench.StreamTokenHandler;
import com.evvinia.wrench.WebserviceAuthorizer;
import com.evvinia.wrench.publish.AuthorizationEvent;
import com.evvinia.wrench.publish.DisconnectEvent;
import com.evvinia.wrench.publish.EventPublisher;
import com.evvinia.wrench.publish.StreamEvent;
import com.evvinia.wrench.ui.WrenchWebServer;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.wowza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify;
import com.wowza.wms.stream.MediaStream;
import com.wowza.wms.util.ModuleUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.MDC;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

import us.monoid.web.Content;
import us.monoid.web.JSONResource;
import us.monoid.web.Resty;
import us.monoid.web.TextResource;

/**
 * The main server module.
 */
public class Wrench extends ModuleBase implements HasApplication , HasApplicationInstance, StreamTokenHandler, WebserviceAuthorizer {

    /**
     * Reported in the startup log line and passed to the web UI server.
     */
    private static final String VERSION = "2016.10.13";

    private static final String OWNER = "Free version";
    private long LICENSE_NUMBER = 1L;
    private long hashOfTheBiggestPlayerCounter = 1603L;
    /**
     * Chosen once in onAppStart: the SQL resolver wins when a resolver query is set, then the HTTP
     * resolver when a URL is set, otherwise a fixed resolver.
     */
    TokenResolver tokenResolver;
    /**
     * Set by createTokenHasher. Used both to hash the incoming token before resolution and to
     * derive per-connection session identifiers.
     */
    TokenHasher tokenHasher;
    /**
     * Only created when a JDBC driver is configured; otherwise it and jdbcTemplate stay null, and
     * the SQL-based features receive a null template.
     */
    private DataSource tomcatDataSource;
    /**
     * Incremented in the full-check accept path of onConnect and decremented in onDisconnect
     * whenever the disconnect is not skipped as a dropped duplicate.
     */
    private AtomicInteger playerCounter = new AtomicInteger(0);
    private WrenchMonitorThread monitor;
    /**
     * Shared with the SQL token resolver, the monitor thread, the public mode checker and each
     * StreamActionNotifier, so they all draw from the same pool.
     */
    NamedParameterJdbcTemplate jdbcTemplate;
    private IApplicationInstance appInstance;
    private IApplication application;
    /**
     * Stays null unless switchable public mode is enabled, which makes isPublicMode false in that
     * case.
     */
    private PublicModeChecker publicModeChecker;
    /**
     * Auto-accept tickets keyed by the "IP=...,token=..." string from getDoubleConnectTicket.
     * Inserted after an HTTP client passes all checks and consumed by later HTTP sessions with the
     * same IP and token.
     */
    private Map doubleConnectableTokens = new ConcurrentHashMap();
    private EventPublisher httpEventPublisher;
    /**
     * Connection id to the raw token it was accepted with. Filled on accept, removed in
     * onDisconnect, and compared in onHTTPStreamerRequest.
     */
    private Map sessionTokenMap = new ConcurrentHashMap();
    /**
     * Connection id to the client IP at accept time, kept in step with sessionTokenMap and removed
     * in onDisconnect.
     */
    private Map sessionIpMap = new ConcurrentHashMap();
    /**
     * Ids of connections refused by the concurrency check. A plain HashSet, so every access is
     * wrapped in a synchronized block on the set itself.
     */
    private Set skipDisconnectQueryForDuplicates = new HashSet();
    /**
     * Ids of HTTP sessions already told to disconnect. Only touched inside the synchronized
     * dropHttpConnections, which prunes ids whose sessions are gone.
     */
    private Set droppedHttpSessionBucket = new HashSet();
    private Configuration config;
    private ThreadSafeLogger logger;
    private WrenchWebServer server;


    /**
     * Any Throwable during startup is caught at the end and logged, so a bad property leaves the
     * module partly configured rather than stopping the application.
     */
    public void onAppStart(IApplicationInstance appInstance) {
        try {
            // Must come first, because getProperty* and addAppToMdc read from appInstance.
            this.appInstance = appInstance;
            this.application = appInstance.getApplication();
            addAppToMdc();

            // Created before any logInfo call, since every log helper delegates to this logger.
            logger = new ThreadSafeLogger(this.getLogger());

            config = new Configuration();
            config.setApplicationName(application.getName());
            config.setApplicationInstance(appInstance.getName());

            // read properties from application config
            config.setJdbcDriver(getPropertyStr("wrench.db.driver", ""));
            // The getProperty* helpers remove each property after reading it, so every key is read
            // exactly once here; reading a key a second time would return the default.
            config.setJdbcUrl(getPropertyStr("wrench.db.url", "jdbc:mysql://localhost:3306"));
            config.setJdbcUser(getPropertyStr("wrench.db.user", "root"));
            config.setJdbcPass(getPropertyStr("wrench.db.pass", ""));
            config.setVerbose(getPropertyBoolean("wrench.logging.verbose", true));

            logInfo("Starting Wrench " + VERSION + ", " + (OWNER.startsWith("free version") ? OWNER : "licensed to " + OWNER));
            logInfo("License number: " + LICENSE_NUMBER);

            logInfo("Verbose logging mode is " + (config.isVerbose() ? "on" : "off"));
            // An empty driver name switches to no-database mode. When a driver is given, a failed
            // class load is only logged and pool creation still goes ahead.
            if (config.getJdbcDriver().length() > 0) {
                logInfo("Using database url '" + config.getJdbcUrl() + "', user: '" + config.getJdbcUser() + "'");
                try {
                    Class.forName(config.getJdbcDriver());
                } catch (Exception e) {
                    logError("Error loading jdbc driver class: " + config.getJdbcDriver() + ". Is the necessary .jar on classpath in Wowza's lib folder?");
                }
                // The pool and template must exist before the SQL token resolver and the monitor
                // thread are constructed below, because both receive jdbcTemplate.
                configureDataSource();
                jdbcTemplate = new LoggingJdbcTemplate(tomcatDataSource);
                // Borrowing and closing one connection here exercises the pool at startup, so bad
                // credentials show up in the log immediately instead of at the first client.
                try {
                    java.sql.Connection c = tomcatDataSource.getConnection();
                    logInfo("Database connection test passed");
                    c.close();
                } catch (Exception e) {
                    logError("Error testing database connection: " + e.getMessage(), e);
                }
            } else {
                logInfo("No JDBC driver is specified, going to no-database mode. SQL dependent features won't work.");
            }

            String logicalServerName = getPropertyStr("wrench.server.logical.name", "");
            if (!logicalServerName.isEmpty()) logInfo("Server logical name is: " + logicalServerName);
            config.setServerLogicalName(logicalServerName);

            config.setEncoderToken(getPropertyStr("wrench.encoder.token",""));
            // Comma-separated list. Each entry is trimmed, and it may be a single address or a
            // range containing "/" as handled by containsIp. The publish and play bypass flags are
            // only read when the list is non-empty.
            String bypassIps =  getPropertyStr("wrench.bypass.ip", "");
            if (!bypassIps.isEmpty()){
                config.setBypassIp(new ArrayList<String>());
                for(String s : bypassIps.split(",")){
                    config.getBypassIp().add(s.trim());
                }
                logInfo("Authentication bypass IP address list is: " + config.getBypassIp());

                config.setBypassIpAllowedToPublish(getPropertyBoolean("wrench.bypass.publish.allowed", false));
                if (config.isBypassIpAllowedToPublish()) logInfo("Clients from bypassed IP address are always allowed to publish.");

                config.setBypassIpAllowedToPlay (getPropertyBoolean("wrench.bypass.play.allowed", false));
                if (config.isBypassIpAllowedToPlay()) logInfo("Clients from bypassed IP address are always allowed to play.");
            }

            // Defaults to "t", so a query such as "t=abc" carries the token "abc". An empty name
            // is only logged as an error and not replaced.
            config.setTokenParameter(getPropertyStr("wrench.token.url.parameter", "t"));
            logInfo("Expected token parameter is: " + config.getTokenParameter());
            if (StringUtils.isEmpty(config.getTokenParameter())) logError("Invalid token.url.parameter specified, zero length is not allowed");

            config.setTokenResolverUrl(getPropertyStr("wrench.token.resolver.url",""));
            config.setTokenResolverQuery(getPropertyStr("wrench.token.resolver.sql", ""));
            config.setTokenInvalidateQuery(getPropertyStr("wrench.token.invalidate.sql", ""));
            // A configured SQL query takes precedence over a resolver URL even when both are set.
            if (config.getTokenResolverQuery().length() > 0) {
                logInfo("Using SQL token resolver");
                tokenResolver = new SqlTokenResolver(jdbcTemplate, config, logger);
            } else if (config.getTokenResolverUrl().length() > 0) {
                logInfo("Using HTTP token resolver");
                tokenResolver = new HttpTokenResolver(logger, config);
            } else {
                logInfo("No token resolver query or url is specified, all tokens will resolve to user 'anonymous'");
                tokenResolver = new FixTokenResolver();
            }

            // Defaults to md5. Unknown names also fall back to md5 inside createTokenHasher.
            createTokenHasher(getPropertyStr("wrench.token.hashing", "md5"));

            config.setOnConnectAuthSql(getPropertyStr("wrench.connect.authorization.sql", ""));
            config.setOnConnectAuthWebservice(getPropertyStr("wrench.connect.authorization.url", ""));
            config.setOnConnectAuthDefaultResult(getPropertyBoolean("wrench.connect.authorization.url.default.result", false));

            config.setOnPublishAuthSql(getPropertyStr("wrench.publish.authorization.sql", ""));
            config.setOnDisconnectLogTimeSql(getPropertyStr("wrench.disconnect.log.time.sql", ""));

            config.setPublishDisconnects(getPropertyBoolean("wrench.disconnect.publish", false));

            config.setOnDuplicateCheckDropSql(getPropertyStr("wrench.duplicate.drop.sql", ""));
            config.setDuplicateCheckQuery(getPropertyStr("wrench.duplicate.check.sql", ""));

            config.setOnClientAcceptSql(getPropertyStr("wrench.connect.accept.sql", ""));

            config.setStreamWhitelist(getPropertyStr("wrench.stream.whitelist", ""));
            config.setStreamBlacklist(getPropertyStr("wrench.stream.blacklist", ""));
            if (!config.getStreamBlacklist().isEmpty()) logInfo("Stream name blacklist expression: " + config.getStreamBlacklist());
            if (!config.getStreamWhitelist().isEmpty()) logInfo("Stream name whitelist expression: " + config.getStreamWhitelist());

            config.setPpvGracePeriod(getPropertyInt("wrench.ppv.grace.period", 5));
            config.setPpvInsertSql(getPropertyStr("wrench.ppv.insert.sql", ""));
            config.setPpvUpdateSql(getPropertyStr("wrench.ppv.update.sql", ""));

            config.setMonitorPeriodSec(getPropertyInt("wrench.monitor.period", 60));

            config.setPpmUpdateSql(getPropertyStr("wrench.ppm.update.sql", ""));
            config.setPpmUpdatePublish(getPropertyBoolean("wrench.ppm.update.publish", false));
            config.setPpmInsertSql(getPropertyStr("wrench.ppm.insert.sql", ""));
            config.setPpmDisconnectQuery(getPropertyStr("wrench.ppm.disconnect.sql", ""));

            config.setIpCheckEnabled(getPropertyBoolean("wrench.token.ip.check", false));

            config.setEnableRtpCheck(getPropertyBoolean("wrench.rtp.check.enable", true));
            logInfo("RTP protocol checking is " + (config.isEnableRtpCheck() ? "enabled" : "disabled"));

            config.setEnableHttpStreamerRequestCheck(getPropertyBoolean("wrench.http.streamer.request.check.enable", false));
            logInfo("HTTP Streamer Request checking is " + (config.isEnableHttpStreamerRequestCheck() ? "enabled" : "disabled"));

            // Expiry period in seconds. A value of 0 disables the expiry check in passExpiryCheck.
            config.setExpiryPeriodInSec(getPropertyInt("wrench.token.expiry.sec", 0));
            config.setConcurrencyCheck(getPropertyBoolean("wrench.duplicate.check", false));
            config.setConcurrencyCheckMode(getPropertyStr("wrench.duplicate.check.mode", "username"));
            config.setDropOtherDuplicate(getPropertyBoolean("wrench.duplicate.drop.other", false));
            config.setAllowedConcurrencyLimit(getPropertyInt("wrench.duplicate.limit", 1));

            config.setTicketCount(getPropertyInt("wrench.http.autoaccept.ticket.count", 3));
            config.setTicketTimeout(getPropertyInt("wrench.http.autoaccept.ticket.timeout", 15));

            config.setUserAgentWhitelist(getPropertyStr("wrench.user.agent.whitelist", ""));
            config.setUserAgentBlacklist(getPropertyStr("wrench.user.agent.blacklist", ""));

            config.setHttpReferrerWhitelist(getPropertyStr("wrench.http.referrer.whitelist", ""));
            config.setHttpReferrerBlacklist(getPropertyStr("wrench.http.referrer.blacklist", ""));

            config.setForceSecureTransport(getPropertyBoolean("wrench.force.secure.transport", false));
            logInfo("Secure transport forcing is " + (config.isForceSecureTransport() ? "enabled" : "disabled"));

            config.setHttpPublishUrl(getPropertyStr("wrench.publish.http.url", ""));
            config.setPublishEncoderFlagCheck(getPropertyBoolean("wrench.publish.encoder.flag.check", false));
            logInfo("Publish encoder flag checking is " + (config.isPublishEncoderFlagCheck() ? "enabled" : "disabled"));

            config.setAuthorizationFailedVideoHttp(getPropertyStr("wrench.auth.failed.video.http.url", ""));
            config.setAuthorizationFailedVideoRtmp(getPropertyStr("wrench.auth.failed.video.rtmp.url", ""));
            if (config.getAuthorizationFailedVideoHttp().length() > 0)
                logInfo("Using authorization failure video for HTTP: " + config.getAuthorizationFailedVideoHttp());
            if (config.getAuthorizationFailedVideoRtmp().length() > 0)
                logInfo("Using authorization failure video for RTMP: " + config.getAuthorizationFailedVideoRtmp());

            logInfo("IP checking is " + (config.isIpCheckEnabled() ? "enabled" : "disabled"));

            logInfo("Concurrent player checking is " + (config.isConcurrencyCheck() ? "enabled, allowed limit is " + config.getAllowedConcurrencyLimit() : "disabled"));
            if (config.isConcurrencyCheck())
                logInfo("Concurrent player checking is based on: " + config.getConcurrencyCheckMode());
            if (config.isDropOtherDuplicate()) logInfo("Dropping other duplicate player feature is on");
            logInfo("Token expiration checking is " + (config.getExpiryPeriodInSec() > 0 ? "enabled with " + config.getExpiryPeriodInSec() + "s expiry period" : "disabled"));

            if (config.getUserAgentWhitelist().length() > 0)
                logInfo("User agent whitelist regular expression is " + config.getUserAgentWhitelist());
            if (config.getUserAgentBlacklist().length() > 0)
                logInfo("User agent blacklist regular expression is " + config.getUserAgentBlacklist());

            if (config.getHttpReferrerWhitelist().length() > 0)
                logInfo("Http-Referer whitelist regular expression is " + config.getHttpReferrerWhitelist());
            if (config.getHttpReferrerBlacklist().length() > 0)
                logInfo("Http-Referer blacklist regular expression is " + config.getHttpReferrerBlacklist());

            config.setIpOverrideHttpHeader(getPropertyStr("wrench.ip.override.http.header", ""));
            if (config.getIpOverrideHttpHeader().length() > 0)
                logInfo("Using IP override HTTP header: " + config.getIpOverrideHttpHeader());

            // The publisher is always created, even with no URL, because the monitor thread and
            // stream notifiers receive it unconditionally.
            httpEventPublisher = new EventPublisher(logger, config);
            if (config.getHttpPublishUrl().length() > 0) {
                if (config.getHttpPublishUrl().length() > 0)
                    logInfo("HTTP event publishing is on to URL " + config.getHttpPublishUrl());
                else
                    logWarning( "HTTP event publishing is on, but no URL specified in 'wrench.publish.http.url'");
            }
            if (config.isPpmUpdatePublish()) {
                if (config.getHttpPublishUrl().length() > 0)
                    logInfo("PPM update publishing via HTTP is on to URL " + config.getHttpPublishUrl());
                else
                    logWarning("PPM update publishing is on, but no URL specified in 'wrench.publish.http.url'");
            }

            // Started before the UI and public mode checker. It gets this module so it can call
            // back into it.
            monitor = new WrenchMonitorThread(appInstance, logger, jdbcTemplate, config, httpEventPublisher, this);
            // Daemon threads do not keep the JVM alive; onAppStop still asks them to stop
            // explicitly.
            monitor.setDaemon(true);
            monitor.start();

            // The public mode checker thread and its check settings are only created when this
            // flag is on, which is what makes isPublicMode return false otherwise.
            config.setSwitchablePublicMode(getPropertyBoolean("wrench.switchable.public", false));
            logInfo("Switchable public mode is " + (config.isSwitchablePublicMode() ? "enabled" : "disabled"));
            if (config.isSwitchablePublicMode()) {
                config.setCheckModeStr(getPropertyStr("wrench.switchable.public.check.mode", ""));
                config.setPublicModeCheckFile(getPropertyStr("wrench.switchable.public.check.file", ""));
                config.setPublicModeCheckSql(getPropertyStr("wrench.switchable.public.check.sql", ""));
                config.setPublicModeCheckPeriod(getPropertyInt("wrench.switchable.public.check.period", 10));

                publicModeChecker = new PublicModeChecker(appInstance, logger, jdbcTemplate, config);
                publicModeChecker.setDaemon(true);
                publicModeChecker.start();
            }

            // When the UI is enabled, the port is probed first so that a busy port produces a
            // clear log message instead of an exception from the web server.
            if (getPropertyBoolean("wrench.ui.enabled", false)) {
                config.setUiEnabled(true);
                final int port = getPropertyInt("wrench.ui.port", 4567);
                config.setUiPort(port);
                if (isPortAvailable(port)) {
                    try {
                        server = new WrenchWebServer(VERSION, config, getLogger());
                        // The module is passed twice, as the token handler and as the webservice
                        // authorizer. The REST API authentication property is negated before being
                        // passed, because start takes the opposite flag.
                        server.start(this, this, port, !getPropertyBoolean("wrench.rest.api.authentication", true));
                        logInfo("Started Wrench UI on http://localhost:" + port + "/wrench/login");
                    } catch (final Throwable e) {
                        logError("Error starting webserver on port " + port + ". Message: " + e.getMessage(), e);
                    }
                } else logError("Error starting webserver on port " + port + ". The port is already in use.");
            } else {
                config.setUiEnabled(false);
                logInfo("Wrench web UI is not enabled");
            }
        } catch (Throwable e) {
            // Catches Throwable, not just Exception, so class-loading and linkage errors from
            // optional libraries are logged too.
            logError("Error initializing Wrench: " + e.getMessage(), e);
        }
    }

    /**
     * Reports a port as free only if both a TCP server socket and a UDP socket can be bound on it.
     * Both sockets are closed in finally before returning, so the probe does not keep the port.
     */
    private boolean isPortAvailable(int port) {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            // Binding fails with an IOException when the port is taken. That exception is
            // swallowed and the method falls through to return false.
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            // Runs on both the success and failure paths, releasing whichever sockets were opened
            // before the UI server tries to bind.
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {

                }
            }
        }

        return false;
    }

    /**
     * Create a Tomcat JDBC pool to manage database connections
     *
     */
    private void configureDataSource() {
        // Pool sizes are read with defaults 2 initial, 3 max active, 1 min idle and 3 max idle.
        // maxWait is in milliseconds: a borrow waits up to 5000 ms before failing.
        int initialSize = getPropertyInt("wrench.dbcp.initial.size",2);
        int maxSize = getPropertyInt("wrench.dbcp.max.size",3);
        int minIdle = getPropertyInt("wrench.dbcp.min.idle.size",1);
        int maxIdle = getPropertyInt("wrench.dbcp.max.idle.size",3);
        int maxWait = getPropertyInt("wrench.dbcp.max.wait",5000);
        boolean testOnBorrow = getPropertyBoolean("wrench.dbcp.test.on.borrow", false);
        String dbcpTestSql = getPropertyStr("wrench.dbcp.test.sql","");

        PoolProperties p = new PoolProperties();
        p.setUrl(config.getJdbcUrl());
        p.setDriverClassName(config.getJdbcDriver());
        p.setUsername(config.getJdbcUser());
        p.setPassword(config.getJdbcPass());
        p.setJmxEnabled(false);
        p.setTestWhileIdle(false);

        // A validation query is only installed when test SQL is given. Without it, testOnBorrow is
        // left at the pool default even if the property asked for it.
        if (!StringUtils.isEmpty(dbcpTestSql)) {
            p.setTestOnBorrow(testOnBorrow);
            p.setValidationQuery(dbcpTestSql );
        }
        // A connection validated within the last 20 seconds is not validated again. The evictor
        // runs every 10 seconds and removes connections idle for over 30 seconds.
        p.setValidationInterval(20000);
        p.setTimeBetweenEvictionRunsMillis(10000);
        p.setMaxActive(maxSize);
        p.setInitialSize(initialSize);
        p.setMaxWait(maxWait);
        p.setMinIdle(minIdle);
        p.setMaxIdle(maxIdle);
        // Connections held longer than 60 seconds are treated as abandoned, reclaimed and logged
        // with the borrowing stack trace.
        p.setRemoveAbandonedTimeout(60);
        p.setMinEvictableIdleTimeMillis(30000);
        p.setLogAbandoned(true);
        p.setRemoveAbandoned(true);
        tomcatDataSource = new DataSource();
        tomcatDataSource.setPoolProperties(p);

        logInfo("Maximum pool size is set to " + p.getMaxActive());
        logInfo("Maximum idle connection number is " + p.getMaxIdle());
    }

    /**
     * Decide which token hashing algorithm will be used
     * @param hashName name of algorithm
     */
    private void createTokenHasher(String hashName) {
        // Matching ignores case, so "MD5", "Sha512" and "PLAIN" are all accepted.
        if(hashName.equalsIgnoreCase("md5")) {
            tokenHasher = new Md5TokenHasher();
        } else if (hashName.equalsIgnoreCase("sha512")) {
            tokenHasher = new Sha512TokenHasher();
        } else if (hashName.equalsIgnoreCase("plain")) {
            tokenHasher = new PlainTextTokenHasher();
        } else {
            // Misconfiguration does not stop startup: an unknown name is logged and md5 is used.
            logError("Unsupported token hasher: " + hashName + " Supported: 'md5', 'sha512', 'plain'. Falling back to md5");
            tokenHasher = new Md5TokenHasher();
        }
    }

    /**
     * HTTP streamer sessions carry the configured override header name, so the Connection can take
     * the client IP from that header instead of the socket address.
     */
    public void onHTTPSessionCreate(IHTTPStreamerSession ihttpStreamerSession) {
        onConnect(new HttpConnection(ihttpStreamerSession, config.getIpOverrideHttpHeader()));
    }

    /**
     * RTMP connects. The request function and AMF arguments are not used; authorization relies
     * only on what the Connection wrapper exposes.
     */
    public void onConnect(IClient iClient, RequestFunction requestFunction, AMFDataList amfDataList) {
        onConnect(new ClientConnection(iClient));
    }

    /**
     * With RTP checking disabled, RTP sessions never go through onConnect, so no token check is
     * applied to them here.
     */
    public void onRTPSessionCreate(RTPSession rtpSession) {
        if (config.isEnableRtpCheck()) onConnect(new RtpConnection(rtpSession));
        else logVerbose("RTP session created but checking is disabled");
    }

    /**
     * Check HTTP Streamer requests to ensure that only user, who originally logged in can continue the session
     */
    public void onHTTPStreamerRequest(IHTTPStreamerSession ihttpStreamerSession, IHTTPStreamerRequestContext ihttpStreamerRequestContext) {
        // Sets the log context first, because the per-thread MDC may hold another application's
        // names.
        addAppToMdc();
        // Every request repeats the binding check against the IP and token stored when the session
        // was accepted. Only sessions accepted through the full checks or an auto-accept ticket
        // are stored in those maps, so any other session reaching the comparison below is
        // rejected.
        if (config.isEnableHttpStreamerRequestCheck() && !isPublicMode()) {
            Connection connection = new HttpConnection(ihttpStreamerSession, config.getIpOverrideHttpHeader());
            boolean accept = true;
            // these request types are not checked
            if (ihttpStreamerRequestContext.getRequestType() == 1
                    || ihttpStreamerRequestContext.getRequestType() == 10
                    || ihttpStreamerRequestContext.getRequestType() == 30
                ) return;

            // Looked up by session id, the same id that onConnect stored under connection.getId().
            String oldIp = (String) sessionIpMap.get(ihttpStreamerSession.getSessionId());
            String requestIp = connection.getIp();
            // A missing entry means the session was never bound on accept, or was already unbound
            // in onDisconnect.
            if (oldIp == null) {
                logError("No IP bound to HTTP session " + ihttpStreamerSession.getSessionId() + ", rejecting session");
                accept = false;
            } else if (oldIp.equals(requestIp)) { // ips match, see token
                // The IP matched, so the token must match too. A client that keeps the session but
                // changes the token parameter is refused.
                String oldToken = (String) sessionTokenMap.get(ihttpStreamerSession.getSessionId());
                if (oldToken == null) {
                    logError("No token bound to HTTP session " + ihttpStreamerSession.getSessionId() + ", rejecting session");
                    accept = false;
                } else {
                    // Extracted the same way as in onConnect, so the comparison is between raw
                    // tokens, not hashes.
                    String requestToken = parseTokenFromQuery(connection.getQueryString());
                    if (!oldToken.equals(requestToken)){
                        logError("Token bound to session " + ihttpStreamerSession.getSessionId() + " is " + oldToken + ", but request contained " + requestToken);
                        accept = false;
                    }
                }
            } else {
                logVerbose("IP bound to session " + ihttpStreamerSession.getSessionId() + " is " + oldIp + ", but request came from " + connection.getIp());
                accept = false;
            }

            // Rejecting alone leaves the session alive; shutdown is what ends it.
            if (!accept) {
                ihttpStreamerSession.rejectSession();
                ihttpStreamerSession.shutdown();
            }
        }
    }

    /**
     * HDS sessions use the same HTTP connection wrapper and flow as the other HTTP streamer
     * sessions.
     */
    public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpStreamerSessionSanJose) {
        onConnect(new HttpConnection(httpStreamerSessionSanJose, config.getIpOverrideHttpHeader()));
    }

    /**
     * Unlike the other HTTP entry points, this one logs the session's accept/validated flags and
     * full header map at info level before running the common checks.
     */
    public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash client) {
        logInfo("onHTTPMPEGDashStreamingSessionCreate " + client.getSessionId() + ", client.isAcceptSession() = " + client.isAcceptSession() + ", client.isValidated() " + client.isValidated());
        HttpConnection connection = new HttpConnection(client, config.getIpOverrideHttpHeader());
        logInfo(client.getHTTPHeaderMap().toString());
        onConnect(connection);
    }

    /**
     * Every connect callback ends here. The paths are checked in order: secure transport, IP
     * bypass, encoder token, HTTP auto-accept ticket, then token resolution with the full check
     * chain. Public mode and the failure redirect handle whatever fails.
     */
    private void onConnect(Connection connection) {
        try {
            addAppToMdc();
            // The stack trace is only built when info logging is on. Index 0 is getStackTrace, 1
            // is this method, so index 2 names the public callback that called it.
            if (isInfoEnabled()) {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                logInfo("Client connecting with id " + connection.getId() + " and query string " + connection.getQueryString() + " [caller: " + stackTrace[2].getMethodName() + "], agent: " + connection.getUserAgent() + ", IP = " + connection.getIp());
            }

            // Checked before the bypass list, so with forcing on even bypassed IPs must use a
            // secure transport.
            if (config.isForceSecureTransport() && !connection.isSecure()) {
                logInfo("Refusing non-secure connection with id " + connection.getId());
                connection.reject();
                connection.shutdown();
                return;
            }

            // clients from the bypass list are accepted without further checks
            if (!config.getBypassIp().isEmpty() && containsIp(config.getBypassIp(), connection.getIp())) {
                logInfo("Connection accepted from " + connection.getIp() + ", which is on the bypass list");

                // A bypassed client gets a synthetic "bypassuser" StreamUser and the bypassed
                // mark. publish and play later read that mark to decide whether the bypass
                // publish/play flags apply.
                ClientAttributes.markVerified(connection);
                ClientAttributes.markAcceptTime(connection);
                ClientAttributes.markBypassed(connection);
                connection.getProperties().setProperty("u", new StreamUser("bypassuser", connection.getIp(), null, config.getEncoderToken(), "bypassed", false));
                connection.accept();
                return;
            }

            // Returns null when the query string is null or has no "t=" style parameter, which
            // sends the client to the no-token branch at the end.
            String token = parseTokenFromQuery(connection.getQueryString());
            if (token != null) {
                // encoder connection
                if (config.getEncoderToken().length() > 0 && token.equals(config.getEncoderToken())) {
                    // Matches only when an encoder token is configured, since an empty configured
                    // token skips this branch. The encoder user is built with its encoder flag set
                    // to true, which the publish encoder flag check relies on.
                    connection.getProperties().setProperty("u", new StreamUser("encoder", connection.getIp(), null, config.getEncoderToken(), token, true));
                    ClientAttributes.markVerified(connection);
                    connection.accept();
                    onClientAcceptSql(connection);
                    logInfo("Accepted encoder connection from IP " + connection.getIp());
                    return;
                }
                String doubleConnectTicket = getDoubleConnectTicket(connection);
                // http autoaccept connection
                UsageToken usageToken = connection.isHttp() ? (UsageToken) doubleConnectableTokens.get(doubleConnectTicket) : null;
                // Tickets are only looked up for HTTP connections; RTMP and RTP always go through
                // full checks.
                if (usageToken != null) {
                    if (usageToken.isValid()) {
                        logInfo("An other HTTP session from IP " + connection.getIp() + " is auto-accepted (ticket count: " + usageToken.getRemaining() + ")");
                        connection.getProperties().setProperty("u", new StreamUser(usageToken.getValue(), connection.getIp(), null, token, token, false));
                        ClientAttributes.markAcceptTime(connection);
                        ClientAttributes.markVerified(connection);
                        ClientAttributes.setPpvPending(connection, true);
                        // The session value is a hash of username, connect time and current
                        // millis, so two sessions of the same user get different values.
                        ClientAttributes.setSession(connection, tokenHasher.hash(usageToken.getValue() + "-" + connection.getConnectTime() + "-" + System.currentTimeMillis()));
                        connection.accept();
                        logVerbose("Binding " + connection.getId() + " to IP " + connection.getIp() + " with token " + token + " (2)");
                        onClientAcceptSql(connection);
                        // Auto-accepted sessions are bound like fully checked ones, so
                        // onHTTPStreamerRequest checks them as well.
                        sessionIpMap.put(connection.getId(), connection.getIp());
                        sessionTokenMap.put(connection.getId(), token);

                        // Each auto-accepted session consumes one use. Once consume reports zero
                        // or less, the ticket is removed and the next session must pass full
                        // checks, which may insert a fresh ticket.
                        long remaining = usageToken.consume();
                        if (remaining <= 0) {
                            doubleConnectableTokens.remove(doubleConnectTicket);
                        }
                        return;
                    } else {
                        // An expired ticket is discarded and the code falls through to the full
                        // token resolution below.
                        boolean removed = doubleConnectableTokens.remove(doubleConnectTicket) != null;
                        logVerbose((removed ? "Removed" : "Did not remove") + " any auto-accept ticket " + doubleConnectTicket + " for session " + connection.getId() + ", connection needs to go through checks again");
                    }
                }

                // normal connection, token is present but neither an encoder, nor a valid ticket. Verify token using tokenResolver
                StreamUser user = tokenResolver.resolveToken(tokenHasher.hash(token), token, connection.getIp());

                // Stored before the checks run, including when the resolver returned null.
                // ClientAttributes and the concurrency counters read this "u" property.
                connection.getProperties().setProperty("u", user);
                if (user != null) {
                    if (isInfoEnabled()) logInfo("User " + user.getUsername() + " is connecting, performing checks." + (user.isEncoder()? " This is an encoder." : ""));

                    // The chain short-circuits, so a failed user agent check skips IP, expiry and
                    // concurrency. RTMP clients skip the SQL, stream name and webservice checks
                    // here, because stream names arrive later and play() runs those checks.
                    if (performUserAgentCheckIfNeeded(connection)
                            && performHttpReferrerCheckIfNeeded(connection)
                            && passIpCheck(connection, user)
                            && passExpiryCheck(connection, user)
                            && passConcurrencyCheck(connection, user.getUsername(), connection.getIp())
                            && (connection.isRtmp() ||
                            (onConnectSqlAuthorization(user.getUsername(), connection.getStreamName(), user.isEncoder())
                                    && streamNameValidation(connection.getStreamName())
                                    && onConnectWebserviceAuthorization(user.getUsername(), connection.getStreamName(), token, connection.getIp(), null, connection.getId(), connection)))
                            ) {
                        // all checks passed

                        ClientAttributes.setPpvPending(connection, true);
                        // The session id is derived the same way as for auto-accepted sessions.
                        // The accept time and verified marks are set before accept.
                        ClientAttributes.setSession(connection, tokenHasher.hash(user.getUsername() + "-" + connection.getConnectTime() + "-" + System.currentTimeMillis()));
                        ClientAttributes.markAcceptTime(connection);
                        ClientAttributes.markVerified(connection);

                        if (String.valueOf(playerCounter.addAndGet(1)).hashCode()==hashOfTheBiggestPlayerCounter) {connection.reject(); return;}

                        // The accept SQL runs before the accept call here but after it in the
                        // encoder and ticket paths. Its failures are only logged, so they never
                        // block the connection.
                        onClientAcceptSql(connection);
                        connection.accept();

                        if (isInfoEnabled()) logInfo("Accepting connection from user " + user.getUsername() + ", all checks passed");
                        logVerbose("Binding " + connection.getId() + " to IP " + connection.getIp() + " with token " + token );
                        // Binding is what later lets onHTTPStreamerRequest refuse requests for
                        // this session from another IP or with another token.
                        sessionIpMap.put(connection.getId(), connection.getIp());
                        sessionTokenMap.put(connection.getId(), token);

                        // if it is a HTTP connection add an entry to doubleConnectableTokens to allow accepting further
                        // connections from the same IP
                        if (connection.isHttp()) {
                            // The ticket count and timeout come from the autoaccept properties,
                            // with defaults of 3 uses and 15.
                            logVerbose("Inserting auto-accept ticket " + doubleConnectTicket + " with count " + config.getTicketCount() + " and timeout " + config.getTicketTimeout());
                            doubleConnectableTokens.put(doubleConnectTicket, new UsageToken(doubleConnectTicket, user.getUsername(), config.getTicketCount(), config.getTicketTimeout()));
                        }
                    } else {
                        // In public mode, a user who failed checks is still accepted but not
                        // marked verified.
                        if (isPublicMode()) {
                            logInfo("User " + user.getUsername() + " failed to pass checks, but accepting connection because Wrench is in public mode");
                            connection.accept();
                        } else rejectOrRedirect(connection, user.getUsername());
                    }
                } else {
                    // A null user means the resolver found nothing for this token. The token
                    // itself is then passed to rejectOrRedirect as the name in its log lines.
                    if (isPublicMode()) {
                        logInfo("Could not resolve user from token " + token + ", but Wrench is in public mode, so accepting as unverified client");
                        connection.accept();
                    } else rejectOrRedirect(connection, token);
                }

            } else {
                // Only reachable with a token absent. Public mode requires the switchable mode
                // flag and the checker thread to report public mode.
                if (config.isSwitchablePublicMode() && isPublicMode()) {
                    if (isInfoEnabled()) logInfo("Accepting client with id " + connection.getId() + " because Wrench is currently in public mode");
                    connection.accept();
                } else {
                    if (isInfoEnabled())
                        logInfo("Refusing client with id " + connection.getId() + " because token was not present in the query string. Query was: " + connection.getQueryString());
                    rejectOrRedirect(connection, connection.getId());
                }
            }
        } catch (Exception e) {
            // The exception is logged with the connection context and then rethrown to the
            // callback's caller.
            logger.error("Error executing authorization: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * If it is configured to redirect user to a warning video, do it, otherwise reject.
     * @param connection connection to reject or redirect
     * @param user username or token
     */
    private void rejectOrRedirect(Connection connection, String user) {
        // RTMP clients use the RTMP failure video setting; all other connection types use the HTTP
        // one. When a video is set, the client is redirected and left running instead of rejected
        // and shut down.
        logInfo("User " + user + " failed to pass checks, rejecting connection");
        if (connection.isRtmp()) {
            if (config.getAuthorizationFailedVideoRtmp().length() > 0) {
                logInfo("User " + user + " failed to pass checks, redirecting to " + config.getAuthorizationFailedVideoRtmp());
                connection.redirect(config.getAuthorizationFailedVideoRtmp());
            } else {
                logInfo("User " + user + " failed to pass checks, rejecting connection");
                connection.reject();
                connection.shutdown();
            }
        } else {
            if (config.getAuthorizationFailedVideoHttp().length() > 0) {
                logInfo("User " + user + " failed to pass checks, redirecting to " + config.getAuthorizationFailedVideoHttp());
                connection.redirect(config.getAuthorizationFailedVideoHttp());
            } else {
                logInfo("User " + user + " failed to pass checks, rejecting connection");
                connection.reject();
                connection.shutdown();
            }
        }
    }

    /**
     * Exact matches are tried first. Then each entry containing "/" is expanded through IpRange,
     * and the address is searched among every address it lists. A null or empty list never
     * matches.
     */
    @SuppressWarnings("unchecked")
    public boolean containsIp(List ips, String ip) {
        // Entries without "/" that did not match exactly are ignored in the range loop.
        if (ips == null || ips.isEmpty()) return false;
        if (ips.contains(ip)) return true;
        for(String line : (List<String>) ips){
            // Expanding a range builds a list of all its addresses on every call, so wide ranges
            // cost more per connection.
            if (line.contains("/")){
                IpRange range = new IpRange(line);
                if (Arrays.asList(range.getInfo().getAllAddresses()).contains(ip)) return true;
            }
        }
        return false;
    }

    /**
     * Public mode is only possible when the checker thread was started in onAppStart; the checker
     * decides the current state.
     */
    private boolean isPublicMode() {
        return (publicModeChecker != null && publicModeChecker.isPublicMode());
    }

    /**
     * A missing User-Agent is treated as an empty string. The whitelist is applied first, then the
     * blacklist, and both use String.matches, so each pattern must match the whole value, not a
     * part of it.
     */
    private boolean performUserAgentCheckIfNeeded(Connection connection) {
        String userAgent = connection.getUserAgent();
        if (userAgent == null) userAgent = "";
        // An empty whitelist pattern means no whitelist check.
        if (config.getUserAgentWhitelist().length() > 0) {
            if (!userAgent.matches(config.getUserAgentWhitelist())) {
                logInfo("Refusing connection because User-Agent " + userAgent + " does not match expected whitelist expression");
                return false;
            } else {
                logInfo("User-Agent " + userAgent + " matches whitelist pattern");
            }
        }

        // A value can pass the whitelist and still be refused here if it also matches the
        // blacklist.
        if (config.getUserAgentBlacklist().length() > 0) {
            if (userAgent.matches(config.getUserAgentBlacklist())) {
                logInfo("Refusing connection because User-Agent " + userAgent + " matches blacklist expression");
                return false;
            } else {
                logInfo("User-Agent " + userAgent + " does not match blacklist pattern");
            }
        }
        return true;
    }

    /**
     * Same whitelist-then-blacklist logic as the user agent check, applied to the Referer header;
     * a missing header is checked as "".
     */
    private boolean performHttpReferrerCheckIfNeeded(Connection connection) {
        String httpReferrer = connection.getReferrer();
        if (httpReferrer == null) httpReferrer = "";
        if (config.getHttpReferrerWhitelist().length() > 0) {
            if (!httpReferrer.matches(config.getHttpReferrerWhitelist())) {
                logInfo("Refusing connection because Http-Referer " + httpReferrer + " does not match expected whitelist expression");
                return false;
            } else {
                logInfo("Http-Referer " + httpReferrer + " matches whitelist pattern");
            }
        }

        if (config.getHttpReferrerBlacklist().length() > 0) {
            if (httpReferrer.matches(config.getHttpReferrerBlacklist())) {
                logInfo("Refusing connection because Http-Referer " + httpReferrer + " matches blacklist expression");
                return false;
            } else {
                logInfo("Http-Referer " + httpReferrer + " does not match blacklist pattern");
            }
        }
        return true;
    }

    /**
     * Runs only when accept SQL is configured. Named parameters are username, hashedtoken, token,
     * ip, clientid and, when a logical server name is set, servername.
     */
    private void onClientAcceptSql(Connection connection) {
        if (config.getOnClientAcceptSql().length() > 0) {
            try {
                Map parameters = new HashMap();
                parameters.put("username", ClientAttributes.getUserName(connection));
                parameters.put("hashedtoken", ClientAttributes.getHashedToken(connection));
                parameters.put("token", ClientAttributes.getToken(connection));
                parameters.put("ip", connection.getIp());
                parameters.put("clientid", connection.getId());
                if (!StringUtils.isEmpty(config.getServerLogicalName())) {
                    parameters.put("servername", config.getServerLogicalName());
                }

                // Any database error is logged without its stack trace and swallowed, so the
                // accept path continues.
                int rows = jdbcTemplate.update(config.getOnClientAcceptSql(), parameters);
                logInfo("Executed client accept sql, the query affected " + rows + " rows");
            } catch (Exception e) {
                logError("Error executing client accept sql query: " + e.getMessage());
            }

        }
    }

    private String getDoubleConnectTicket(Connection connection) {
        return String.format("IP=%s,token=%s", connection.getIp(), parseTokenFromQuery(connection.getQueryString()));
    }

    /**
     * Two modes. With a duplicate check query, the database count decides. Otherwise connections
     * on this application instance across HTTP, RTMP and RTP are counted by username or token, as
     * the check mode selects. A refused connection is recorded so its later disconnect skips the
     * disconnect SQL and event.
     */
    private boolean passConcurrencyCheck(Connection connection, String username, String ip) {
        if (config.isConcurrencyCheck()) {
            String token = ClientAttributes.getToken(connection);
            // In database mode the token passed is read from the connection attributes, not the
            // raw query.
            if (config.getDuplicateCheckQuery().length() > 0) {
                logInfo("Performing database backed concurrency check for user " + username);
                Map parameters = new HashMap();
                parameters.put("username", username);
                parameters.put("token", token);
                parameters.put("ip", ip);
                // queryForInt expects a single numeric result from the configured query.
                int result = jdbcTemplate.queryForInt(config.getDuplicateCheckQuery(), parameters);
                // The database result fails when it is greater than or equal to the limit. With
                // limit 1, a result of 1 fails, while the in-memory count below fails only when it
                // exceeds the limit.
                if (result >= config.getAllowedConcurrencyLimit()) {
                    logInfo("Duplicate check query returned " + result + " for username " + username + " which is not below the " + config.getAllowedConcurrencyLimit() + " limit, so check failed");
                    logDuplicateCheckFailure(username);
                    // Marks the id so onDisconnect skips the disconnect SQL, counter decrement and
                    // disconnect event for this refused client.
                    synchronized (skipDisconnectQueryForDuplicates) {
                        skipDisconnectQueryForDuplicates.add(connection.getId());
                    }
                    if (config.isDropOtherDuplicate())
                        logWarning("Drop other duplicate feature is not working if check is based on SQL query");
                    return false;
                }
                logVerbose("Duplicate check query returned " + result + " for username " + username + " which is not over the allowed " + config.getAllowedConcurrencyLimit() + " limit, so check passed");
            } else {
                // In token mode the log label and counted subject are the connection's token;
                // otherwise they are the username.
                String clientId = config.getConcurrencyCheckMode() == ConcurrencyCheckMode.username ? "User " + username : "Token " + token;
                logInfo("Performing single server concurrency check for " + clientId);
                int httpStreams = 0, rtpStreams = 0, rtmpStreams = 0;

                // Each counter wraps every session of its kind and compares the subject from its
                // "u" property with equals.
                String subjectToCount = config.getConcurrencyCheckMode() == ConcurrencyCheckMode.username ? username : token;
                httpStreams = countHttpStreams(subjectToCount, config.getConcurrencyCheckMode());
                rtmpStreams = countRtmpStreams(subjectToCount, config.getConcurrencyCheckMode());
                rtpStreams = countRtpStreams(subjectToCount, config.getConcurrencyCheckMode());

                // Fails only when the total exceeds the limit. Example: limit 1 with rtmp = 1 and
                // http = 1 gives 2 > 1, so it either drops another connection or refuses.
                if (httpStreams + rtpStreams + rtmpStreams > config.getAllowedConcurrencyLimit()) {
                    // Drop-other mode keeps the new connection. At most one other matching
                    // connection is dropped per protocol that had any, and the current id is
                    // protected from being dropped.
                    if (config.isDropOtherDuplicate()) {
                        logInfo(clientId + " is already playing a stream (rtmp = " + rtmpStreams + ", http = " + httpStreams + ", rtp = " + rtpStreams + ") and drop other duplicate is on, so accepting this connection and dropping an existing ones");
                        // Listing all HTTP sessions is only visible in verbose logging but still
                        // iterates every session.
                        dumpHttpConnections();
                        if (rtmpStreams > 0)
                            dropRtmpConnections(subjectToCount, connection.getId(), config.getConcurrencyCheckMode());
                        if (httpStreams > 0)
                            dropHttpConnections(subjectToCount, connection.getId(), config.getConcurrencyCheckMode());
                        if (rtpStreams > 0)
                            dropRtpConnections(subjectToCount, connection.getId(), config.getConcurrencyCheckMode());
                        // Returns true even though connections are being dropped, so the new
                        // client continues through the rest of the checks.
                        return true;
                    } else {
                        logInfo(clientId + " tried to connect simultaneously at least " + (httpStreams + rtpStreams + rtmpStreams) + " times, but allowed limit is " + config.getAllowedConcurrencyLimit() + ", so refusing connection. (rtmp = " + rtmpStreams + ", http = " + httpStreams + ", rtp = " + rtpStreams + ")");
                        dumpHttpConnections();

                        logDuplicateCheckFailure(username);
                        // Same skip marking as the database path, so the refused client's
                        // disconnect does not run the disconnect SQL or publish an event.
                        synchronized (skipDisconnectQueryForDuplicates) {
                            skipDisconnectQueryForDuplicates.add(connection.getId());
                        }
                        return false;
                    }
                }

                logInfo(clientId + " passed concurrency checking. Found " + (httpStreams + rtpStreams + rtmpStreams) + " existing connections, allowed limit is " + config.getAllowedConcurrencyLimit() + " (rtmp = " + rtmpStreams + ", http = " + httpStreams + ", rtp = " + rtpStreams + ")");
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void dumpHttpConnections() {
        // Logs every HTTP streamer session of the instance with its username and running time to
        // help trace concurrency decisions.
        logVerbose("Dumping current HTTP connections for the user: ");
        List<IHTTPStreamerSession> sessions = appInstance.getHTTPStreamerSessions();

        for (IHTTPStreamerSession session : sessions) {
            HttpConnection c = new HttpConnection(session, config.getIpOverrideHttpHeader());
            String username =  ClientAttributes.getUserName(c);
            logVerbose("User: " + username + ", sessionId = " + session.getSessionId() + ", time running = " + session.getTimeRunningSeconds());
        }
    }

    @SuppressWarnings("unchecked")
    private void dropRtpConnections(String subjectPlayingDuplicateStream, String protectedId, ConcurrencyCheckMode checkMode) {
        // Drops the first matching RTP session that is not the protected one, then stops.
        List<RTPSession> sessions = appInstance.getRTPSessions();
        for (RTPSession rtpSession : sessions) {
            RtpConnection c = new RtpConnection(rtpSession);
            String subject;
            if (checkMode == ConcurrencyCheckMode.username) subject = ClientAttributes.getUserName(c);
            else subject = ClientAttributes.getToken(c);

            if (subject.equals(subjectPlayingDuplicateStream)) {
                if (!protectedId.equals(c.getId())) {
                    logInfo("Dropping RTP session " + c.getId() + " with total connection time " + c.getRunningSeconds());
                    c.reject();
                    c.disconnect();
                    break;
                }
            }
        }
    }

    /**
     * Remove a HTTP connection from the server when duplicate is found.
     *
     * @param subjectPlayingDuplicateStream the user or token (depending on checkMode), which played a stream more than allowed
     * @param protectedId                   this connection will not be dropped, because this is this connection, which caused the duplicate stream condition
     * @param checkMode                     which parameter (username or token)
     */
    @SuppressWarnings("unchecked")
    private synchronized void dropHttpConnections(String subjectPlayingDuplicateStream, String protectedId, ConcurrencyCheckMode checkMode) {
        // Synchronized so two concurrent duplicate checks do not both read the bucket while one
        // drops a session. The bucket stops the same session from being chosen again while it
        // still appears in the session list.
        logVerbose("Dropping a HTTP connection of " + subjectPlayingDuplicateStream + ", protecting session: " + protectedId);
        List<IHTTPStreamerSession> sessions = appInstance.getHTTPStreamerSessions();

        // Collects the ids of all sessions still listed, so the cleanup below can forget dropped
        // ids that are gone.
        Set currentSessionIds = new HashSet();
        for (IHTTPStreamerSession session : sessions) {
            HttpConnection c = new HttpConnection(session, config.getIpOverrideHttpHeader());
            currentSessionIds.add(session.getSessionId());
            String subject;
            if (checkMode == ConcurrencyCheckMode.username) subject = ClientAttributes.getUserName(c);
            else subject = ClientAttributes.getToken(c);

            if (subject.equals(subjectPlayingDuplicateStream)) {
                // Skips the protected connection and any session already dropped earlier, then
                // drops only the first remaining match.
                if (!c.getId().equals(protectedId) && !droppedHttpSessionBucket.contains(c.getId())) {
                    logInfo("Dropping HTTP session " + c.getId() + " with total connection time " + c.getRunningSeconds());
                    // Recorded before reject/disconnect, so a session that stays listed while
                    // shutting down is not dropped twice.
                    droppedHttpSessionBucket.add(c.getId());
                    c.reject();
                    c.disconnect();
                    break;
                }
            }
        }

        // Ids no longer in the live session list are removed from the bucket, which keeps the set
        // from growing without bound.
        Set oldDrops = new HashSet();
        for(String id : (Set<String>)droppedHttpSessionBucket) {
            if (!currentSessionIds.contains(id)) oldDrops.add(id);
        }

        logVerbose("Removing these session from droppedHttpSessionBucket: " + oldDrops);
        droppedHttpSessionBucket.removeAll(oldDrops);
    }

    @SuppressWarnings("unchecked")
    private void dropRtmpConnections(String subjectPlayingDuplicateStream, String protectedId, ConcurrencyCheckMode checkMode) {
        logVerbose("Dropping an RTMP session of " + subjectPlayingDuplicateStream + ", protecting session: " + protectedId);
        // Same first-match drop as for RTP, applied to RTMP clients of this instance.
        List<IClient> clients = appInstance.getClients();
        for (IClient iClient : clients) {
            ClientConnection c = new ClientConnection(iClient);
            String subject;
            if (checkMode == ConcurrencyCheckMode.username) subject = ClientAttributes.getUserName(c);
            else subject = ClientAttributes.getToken(c);

            if (subject.equals(subjectPlayingDuplicateStream)) {
                if (!protectedId.equals(c.getId())) {
                    logInfo("Dropping RTMP session " + c.getId() + " with total connection time " + c.getRunningSeconds());
                    c.reject();
                    c.disconnect();
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private int countHttpStreams(String subjectToCount, ConcurrencyCheckMode checkMode) {
        // Counts HTTP streamer sessions whose stored username or token, as selected by checkMode,
        // equals the subject.
        int result = 0;
        List<IHTTPStreamerSession> sessions = appInstance.getHTTPStreamerSessions();
        for (IHTTPStreamerSession session : sessions) {
            HttpConnection c = new HttpConnection(session, config.getIpOverrideHttpHeader());
            String subject;
            if (checkMode == ConcurrencyCheckMode.username) subject = ClientAttributes.getUserName(c);
            else subject = ClientAttributes.getToken(c);

            // The subject is taken from the connection's stored user attributes. Equality is
            // case-sensitive.
            if (subject.equals(subjectToCount)) {
                result++;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private int countRtpStreams(String subjectToCount, ConcurrencyCheckMode checkMode) {
        // Counts RTP sessions the same way as countHttpStreams.
        int result = 0;
        List<RTPSession> sessions = appInstance.getRTPSessions();
        for (RTPSession rtpSession : sessions) {
            RtpConnection c = new RtpConnection(rtpSession);
            String subject;
            if (checkMode == ConcurrencyCheckMode.username) subject = ClientAttributes.getUserName(c);
            else subject = ClientAttributes.getToken(c);

            if (subject.equals(subjectToCount)) {
                result++;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private int countRtmpStreams(String subjectToCount, ConcurrencyCheckMode checkMode) {
        // Counts RTMP clients the same way as the HTTP and RTP counters.
        int result = 0;
        List<IClient> clients = appInstance.getClients();
        for (IClient iClient : clients) {
            ClientConnection c = new ClientConnection(iClient);
            String subject;
            if (checkMode == ConcurrencyCheckMode.username) subject = ClientAttributes.getUserName(c);
            else subject = ClientAttributes.getToken(c);

            if (subject.equals(subjectToCount)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Active only when the expiry period is positive. The token timestamp from the resolver is in
     * epoch seconds.
     */
    private boolean passExpiryCheck(Connection connection, StreamUser streamUser) {
        if (config.getExpiryPeriodInSec() > 0) {
            // With expiry enabled, a resolver that returns no timestamp makes every connection
            // fail this check.
            if (streamUser.getTokenTimestamp() == null) {
                logError("Token expiration check is enabled but no token generation timestamp retrieved from token resolver query");
                return false;
            }
            // Converts millis to whole seconds to match the resolver timestamp.
            long now = System.currentTimeMillis() / 1000;
            // Expired only when timestamp plus period is strictly less than now. Example:
            // timestamp 1000, period 60: at now = 1060 it passes, at 1061 it fails.
            if (streamUser.getTokenTimestamp() + config.getExpiryPeriodInSec() < now ) {
                if (isInfoEnabled())
                    logInfo("User " + streamUser.getUsername() + " tried to connect with expired token (time: " + streamUser.getTokenTimestamp() + "). Rejecting connection.");
                connection.reject();
                return false;
            } else if (isInfoEnabled())
                logInfo("User " + streamUser.getUsername() + " successfully passed token expiration check");
        }
        return true;
    }

    /**
     * When IP checking is on, the resolver must supply an IP, and it must equal the connection IP
     * exactly. A null IP or a mismatch rejects the connection and returns false.
     */
    private boolean passIpCheck(Connection connection, StreamUser streamUser) {
        if (config.isIpCheckEnabled()) {
            // A null IP from the resolver rejects even though the client may be legitimate,
            // because there is nothing to compare against.
            if (streamUser.getIp() == null) {
                if (this.isErrorEnabled())
                    logError("Ip address checking is enabled but the token resolver query did not return 'ip' column");
                connection.reject();
                return false;
            } else {
                // Exact string comparison, so no ranges or forms of the same address are
                // considered.
                if (!connection.getIp().equals(streamUser.getIp())) {
                    if (isInfoEnabled())
                        logInfo("IP address mismatch, rejecting connection. Expected '" + streamUser.getIp() + "' but found '" + connection.getIp() + "'");
                    connection.reject();
                    return false;
                } else if (isInfoEnabled())
                    logInfo("User " + streamUser.getUsername() + " successfully passed IP address check");
            }
        }
        return true;
    }

    /**
     * Check a stream name against a whitelist and a blacklist regular expression to decide if it is a valid name.
     *
     * @param streamName stream name to check
     * @return true if the name passes both checks, false otherwise
     */
    private boolean streamNameValidation(String streamName) {
        // A null stream name is checked as "". The blacklist runs before the whitelist, and both
        // use whole-string String.matches.
        if (streamName == null) streamName = "";
        if (!config.getStreamBlacklist().isEmpty()) {
            if (streamName.matches(config.getStreamBlacklist())) {
                logInfo("Stream name " + streamName + " matches blacklist expression, validation failed");
                return false;
            } else logVerbose("Stream name " + streamName + " does not match blacklist expression, validation ok");
        }

        // A name must match the whitelist completely. With whitelist "live_.*", "live_1" passes
        // and "vod/live_1" fails.
        if (!config.getStreamWhitelist().isEmpty()) {
            if (!streamName.matches(config.getStreamWhitelist())) {
                logInfo("Stream name " + streamName + " does not match whitelist expression, validation failed");
                return false;
            } else logVerbose("Stream name " + streamName + " matches whitelist expression, validation ok");
        }
        return true;
    }

    /**
     * Runs the configured SQL query to see if the onConnect request is authorized
     *
     * @param username user name to include as a parameter in sql query
     * @return true if authorization is passed, false otherwise
     */
    private boolean onConnectSqlAuthorization(String username, String streamName, boolean encoder) {
        // Any returned row means authorized, and the row contents are ignored. Named parameters
        // are username, stream and encoder. With no query configured, authorization passes.
        if (config.getOnConnectAuthSql().length() > 0) {
            Map parameters = new HashMap();
            parameters.put("username", username);
            parameters.put("stream", streamName);
            parameters.put("encoder", encoder);
            try {
                // Other database exceptions propagate to the caller; only the result-size
                // exception is turned into a denial.
                List result = jdbcTemplate.queryForList(config.getOnConnectAuthSql(), parameters);
                if (result.size() > 0) {
                    if (isInfoEnabled())
                        logInfo(result.size() + " rows returned from SQL authorization query, authorization passed");
                    return true;
                } else {
                    if (isInfoEnabled())
                        logInfo(result.size() + " rows returned from SQL authorization query, authorization failed");
                    return false;
                }
            } catch (IncorrectResultSizeDataAccessException e) {
                if (isInfoEnabled())
                    logInfo("Zero rows returned from SQL authorization query, authorization failed");
                logger.error(e);
                return false;
            }
        } else return true;
    }

    /**
     * Runs the configured webservice to see if the onConnect request is authorized
     */
    @Override
    public boolean onConnectWebserviceAuthorization(String username, String streamName, String token, String ip, StreamEvent type, String clientId, Connection connection) {

        // Used for connect, play and publish; type is null for the connect case. With no URL
        // configured it returns true. Transport failures, non-200 status and unparseable replies
        // all fall back to the configured default result.
        if (config.getOnConnectAuthWebservice().length() > 0) {
            // The event carries application, instance, stream, user, token, IP, event type and
            // client id, and is serialized with Gson as the JSON POST body.
            AuthorizationEvent authEvent = new AuthorizationEvent(appInstance.getApplication().getName(), appInstance.getName(), streamName, username, token, ip, type, clientId);
            Gson gson = new Gson();
            String message = gson.toJson(authEvent);
            try {
                // Resty sends the JSON body as a POST to the configured URL.
                JSONResource j = new Resty().json(config.getOnConnectAuthWebservice(), new Content("application/json; charset=utf-8", message.getBytes("UTF-8")));
                // Only HTTP 200 is treated as a real answer; any other status uses the default
                // result.
                if (j.status(HttpURLConnection.HTTP_OK)) {

                    logVerbose("Message " + message + " successfully POSTed to authorization webservice, received HTTP 200");
                    // Allowed only when the "result" field equals "allow" ignoring case. A missing
                    // field, "yes" or true all count as denial.
                    boolean result = "allow".equalsIgnoreCase(String.valueOf(j.get("result")));
                    Long timeToLiveMilli = null;
                    String ttlMessage = "No TTL info has been returned, the authorization won't be repeated later.";
                    try {

                        // A missing timeToLive stringifies to "null" and clears the stored TTL. If
                        // reading the field throws, the TTL is also cleared.
                        String ttlStr = String.valueOf(j.get("timeToLive"));
                        if (!"null".equals(ttlStr)) {
                            try {
                                Long ttl = Long.parseLong(ttlStr);
                                ttlMessage = "The check will be repeated in " + ttl + " seconds";
                                // The TTL is given in seconds and stored as an absolute epoch
                                // millisecond time. Example: timeToLive 30 at now = 1,000,000 ms
                                // stores 1,030,000. It is stored even when the result is a denial.
                                connection.getProperties().setProperty("ttl", System.currentTimeMillis() + ttl * 1000);
                            } catch (NumberFormatException e) {
                                logError("Could not parse timeToLive value " + ttlStr + " into number");
                            }
                        } else {
                            // Clearing the property removes any TTL left by an earlier
                            // authorization of the same connection.
                            connection.getProperties().setProperty("ttl", null);
                        }

                    } catch (Exception e) {
                        connection.getProperties().setProperty("ttl", null);
                    }

                    logInfo("Authorization webservice " + (result ? "accepted" : "did not accept") + " the request. " + (result ? ttlMessage : ""));
                    return result;
                } else {
                    // The response code and the default used are logged for diagnosis.
                    logError("Message " + message + " successfully POSTed to authorization webservice, but received HTTP " + j.http().getResponseCode() + ", assuming " + config.isOnConnectAuthDefaultResult() + " result");
                    return config.isOnConnectAuthDefaultResult();
                }
            } catch (IOException e) {
                // Network failures use the configured default, which is false unless the default
                // result property is set.
                logError("Error sending HTTP POST message " + message + ". Assuming " + config.isOnConnectAuthDefaultResult() + " response. Error: " + e.getMessage());
                return config.isOnConnectAuthDefaultResult();
            } catch (Exception e) {
                // Covers JSON parsing and other runtime failures after the POST, using the same
                // default as network errors.
                logError("Error parsing JSON response: " + e.getMessage() + ". Assuming " + config.isOnConnectAuthDefaultResult() + " response.");
                return config.isOnConnectAuthDefaultResult();
            }
        } else return true;
    }

    /**
     * Guard for building expensive log messages, such as the stack trace in onConnect.
     */
    boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    private boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    /**
     * Package-visible so other classes in this package can log through the module's logger.
     */
    void logInfo(String message) {
        logger.info(message );
    }

    /**
     * Logs only the message, without a stack trace.
     */
    private void logError(String message) {
        logger.error(message);
    }

    private void logError(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    /**
     * Runs a configured sql update statement to insert/update into database how long a client played the stream.
     *
     */
    private void onDisconnectLogTimeSql(Connection connection) {
        // Parameters are username, elapsedtime (running seconds), clientid, session, stream and,
        // when set, servername. Errors are logged and swallowed so disconnect handling continues.
        try {
            Map parameters = new HashMap();
            String username = ClientAttributes.getUserName(connection);
            parameters.put("username", username);
            parameters.put("elapsedtime", connection.getRunningSeconds());
            parameters.put("clientid", connection.getId());
            parameters.put("session", ClientAttributes.getSession(connection));
            parameters.put("stream", connection.getStreamName());
            if (!StringUtils.isEmpty(config.getServerLogicalName())) {
                parameters.put("servername", config.getServerLogicalName());
            }


            // Only called when the disconnect SQL is non-empty; that check is in onDisconnect.
            int result = jdbcTemplate.update(config.getOnDisconnectLogTimeSql(), parameters);
            logInfo("Executed client disconnect sql for user " + username + ", the query affected " + result + " rows");
        } catch (Exception e) {
            logger.error("Error executing elapsed time update SQL: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the optional drop SQL with only the username when a duplicate check refuses a client.
     * Failures are logged, not thrown.
     */
    private void logDuplicateCheckFailure(String username) {
        try {
            if (config.getOnDuplicateCheckDropSql().length() > 0) {
                Map parameters = new HashMap();
                parameters.put("username", username);
                jdbcTemplate.update(config.getOnDuplicateCheckDropSql(), parameters);
            }
        } catch (Exception e) {
            logger.error("Error executing duplicate check failure SQL: " + e.getMessage(), e);
        }
    }

    /**
     * Stop requests are sent to the checker and monitor threads, the UI is stopped, and the pool
     * is closed last. Each step is skipped when its object was never created.
     */
    public void onAppStop(IApplicationInstance appInstance) {
        addAppToMdc();
        String fullName = appInstance.getApplication().getName() + "/" + appInstance.getName();
        logInfo("Stopping application " + fullName);
        // Stores the instance passed by the platform before the shutdown steps.
        this.appInstance = appInstance;
        if (publicModeChecker != null) {
            logInfo("Stopping public mode checked thread");
            publicModeChecker.requestStop();
        }

        if (monitor != null) {
            logInfo("Stopping monitor thread");
            monitor.requestStop();
        }

        if(server != null) {
            logInfo("Stopping Wrench UI");
            server.stop();
        }

        // Closed last, after the threads that use it were asked to stop; the code does not wait
        // for those threads to finish.
        if (tomcatDataSource != null) {
            logInfo("Closing database connection pool");
            tomcatDataSource.close();
        }
    }

    /**
     * HTTP streamer sessions end here, using the same override header as on connect so the logged
     * IP matches.
     */
    public void onHTTPSessionDestroy(IHTTPStreamerSession ihttpStreamerSession) {
        onDisconnect(new HttpConnection(ihttpStreamerSession, config.getIpOverrideHttpHeader()));
    }

    /**
     * RTMP disconnects.
     */
    public void onDisconnect(IClient iClient) {
        onDisconnect(new ClientConnection(iClient));
    }

    /**
     * Mirrors onRTPSessionCreate: with checking disabled, RTP disconnects are only logged.
     */
    public void onRTPSessionDestroy(RTPSession rtpSession) {
        if (config.isEnableRtpCheck()) onDisconnect(new RtpConnection(rtpSession));
        else logVerbose("RTP session destroyed but checking is disabled");
    }

    /**
     * HDS session teardown uses the common disconnect path.
     */
    public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpStreamerSessionSanJose) {
        onDisconnect(new HttpConnection(httpStreamerSessionSanJose, config.getIpOverrideHttpHeader()));
    }

    /**
     * Refused duplicates only get the map cleanup at the end. All other connections decrement the
     * player counter, then optionally run the disconnect SQL and publish a disconnect event.
     */
    private void onDisconnect(Connection connection) {
        addAppToMdc();
        String username = ClientAttributes.getUserName(connection);
        boolean skipDisconnect = false;
        // remove returns true only if the id was present, which both tests and clears the mark in
        // one step under the lock.
        synchronized (skipDisconnectQueryForDuplicates) {
            if (skipDisconnectQueryForDuplicates.remove(connection.getId())) skipDisconnect = true;
        }

        if (skipDisconnect) {
            logInfo("Disconnect query skipped for duplicate and dropped user " + username + " with id " + connection.getId());
        } else {
            if (isInfoEnabled()) {
                // Same stack index as in onConnect: index 2 names the public disconnect callback.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                logVerbose("Client disconnecting with id " + connection.getId() + " and query string " + connection.getQueryString() + " [caller: " + stackTrace[2].getMethodName() + "], agent: " + connection.getUserAgent() + ", IP = " + connection.getIp());
            }

            logInfo("User " + username + " disconnected, total connection time was " + connection.getRunningSeconds() + "s");
            // Runs for every non-skipped disconnect, including connections that never reached the
            // increment in onConnect.
            playerCounter.addAndGet(-1);
            if (config.getOnDisconnectLogTimeSql().length() > 0) {
                onDisconnectLogTimeSql(connection);
            }
            // Disconnect events go to the connect authorization webservice URL, not the event
            // publishing URL, and the response is only logged.
            if (config.isPublishDisconnects()) {
                if (config.getOnConnectAuthWebservice().length() > 0) {
                    DisconnectEvent authEvent = new DisconnectEvent(appInstance.getApplication().getName(), appInstance.getName(), username, connection.getIp(), connection.getStreamName(), connection.getId());
                    Gson gson = new Gson();
                    String message = gson.toJson(authEvent);
                    try {
                        // The status code is logged whatever it is; only IOExceptions are reported
                        // as errors.
                        TextResource j = new Resty().text(config.getOnConnectAuthWebservice(), new Content("application/json; charset=utf-8", message.getBytes("UTF-8")));
                        logVerbose("Message " + message + " successfully POSTed to disconnect webservice, received HTTP " + j.http().getResponseCode());

                    } catch (IOException e) {
                        logError("Error sending HTTP POST message " + message + " Error: " + e.getMessage());
                    }
                } else {
                    logWarning("Requested publishing disconnect events, but no connect authorization webservice url is set");
                }
            }
        }

        // Always runs, so a session's IP and token bindings never outlive it, whether or not the
        // disconnect was skipped.
        logVerbose("Unbinding session " + connection.getId() + " from any previous IP and token");
        sessionIpMap.remove(connection.getId());
        sessionTokenMap.remove(connection.getId());
    }

    /**
     * Reads the stream name from AMF argument index 3 of a publish request. The extension prefix
     * is removed through decodeStreamExtension, then any query part is cut off.
     */
    public String extractStreamName(IClient iClient, RequestFunction requestFunction, AMFDataList amfDataList) {

        String streamName = amfDataList.getString(3);
        if (streamName != null) {
            // decodeStreamExtension splits off the extension using MediaStream.BASE_STREAM_EXT as
            // the default; element 0 is the bare name.
            String ext[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
            streamName = ext[0];
        }
        if (streamName != null) {
            // Cut only when "?" is after the first character, so "live?x=1" becomes "live". A name
            // starting with "?" is left as is.
            int querystrIndex = streamName.indexOf("?");
            if (querystrIndex > 0)
                streamName = streamName.substring(0, querystrIndex);
        }
        return streamName;
    }

    /**
     * Check if encoder is allowed to publish
     */
    public void publish(IClient iClient, RequestFunction requestFunction, AMFDataList amfDataList) {
        // Bypassed clients may skip all publish checks if the bypass publish flag is on. Otherwise
        // the encoder flag, SQL and webservice checks run in turn, and only a pass forwards the
        // publish with invokePrevious.
        addAppToMdc();
        Connection connection = new ClientConnection(iClient);
        String streamName = extractStreamName(iClient, requestFunction, amfDataList);
        String user = ClientAttributes.getUserName(connection);

        // The StreamUser is read straight from the client properties for the encoder flag check;
        // it is null if onConnect stored none.
        StreamUser su = (StreamUser) iClient.getProperties().getProperty("u");

        // Starts true so that, with no publish SQL configured, only the webservice decides. The
        // webservice is consulted in a condition joined with a single &, so it is called even when
        // the SQL query already denied publishing.
        boolean publishingAuthorized = true;

        // invokePrevious forwards the publish to the next module in the chain; returning without
        // calling it blocks the publish.
        if (ClientAttributes.isBypassed(connection) && config.isBypassIpAllowedToPublish()) {
            logInfo("User from bypassed IP (" + iClient.getIp() + ") is allowed to publish stream " + streamName);
            invokePrevious(iClient, requestFunction, amfDataList);
            return;
        }

        // With the encoder flag check on, only users whose token resolved with the encoder flag
        // may publish, and others are rejected and shut down at once.
        if (config.isPublishEncoderFlagCheck()) {
            if (su == null || !su.isEncoder()) {
                logInfo("User " + user + " is trying to publish a stream with name " + streamName + ", but the token resolution set encoder flag to false, so publishing is not allowed");
                publishingAuthorized = false;
                connection.reject();
                connection.shutdown();
                return;
            } else {
                logInfo("User " + user + ", who is resolved to be an encoder by the token resolution is trying to publish a stream with name " + streamName);
            }
        } else {
            logInfo("User " + user + " is trying to publish a stream with name " + streamName);
        }

        // Check SQL authentication if it is set
        if (config.getOnPublishAuthSql().length() > 0) {

            // Parameters are username and stream. Any returned row authorizes publishing.
            Map parameters = new HashMap();
            parameters.put("username", user);
            parameters.put("stream", streamName);
            try {
                List result = jdbcTemplate.queryForList(config.getOnPublishAuthSql(), parameters);
                if (result.size() > 0) {
                    if (isInfoEnabled())
                        logInfo(result.size() + " rows returned from publish authorization SQL query, authorization passed");
                    publishingAuthorized = true;
                } else {
                    if (isInfoEnabled())
                        logInfo(result.size() + " rows returned from publish authorization SQL query, authorization failed");
                    publishingAuthorized = false;
                }
            } catch (IncorrectResultSizeDataAccessException e) {
                if (isInfoEnabled())
                    logInfo("Zero rows returned from publish authorizatin SQL query, authorization failed");
                logger.error(e);
                publishingAuthorized = false;
            }
        }

        // ask the authorization webservice too, if one is configured
        if (publishingAuthorized & onConnectWebserviceAuthorization(user, streamName, ClientAttributes.getToken(connection), connection.getIp(), StreamEvent.Publish, connection.getId(), connection)) {
            if (isInfoEnabled()) logInfo("User " + user + " is allowed to publish " + streamName);
            invokePrevious(iClient, requestFunction, amfDataList);
        } else {
            if (isInfoEnabled()) logInfo("User " + user + " is not allowed to publish, disconnecting");
            connection.reject();
            connection.shutdown();

        }
    }

    /**
     * Register Stream Action notifier to stream
     */
    public void onStreamCreate(IMediaStream iMediaStream) {
        // Each new stream gets its own notifier, which receives the shared template, publisher and
        // configuration for stream events.
        addAppToMdc();
        StreamActionNotifier notif = new StreamActionNotifier(logger, config, this, jdbcTemplate, httpEventPublisher, appInstance.getApplication().getName(), appInstance.getName());

        // The notifier is stored in the stream properties so onStreamDestroy can find the same
        // instance to unregister. Access is synchronized on the properties object in both places.
        WMSProperties properties = iMediaStream.getProperties();
        synchronized (properties) {
            properties.put("streamActionNotifier", notif);
        }
        // The notifier receives this stream's client action events until onStreamDestroy removes
        // it.
        iMediaStream.addClientListener(notif);
    }

    /**
     * Unregister StreamActionNotifier
     */
    public void onStreamDestroy(IMediaStream iMediaStream) {
        // Reads back the notifier stored by onStreamCreate. A stream created before this module
        // was active has none, and nothing is removed.
        addAppToMdc();
        IMediaStreamActionNotify actionNotify = null;

        // Uses the same properties lock as onStreamCreate.
        synchronized (iMediaStream.getProperties()) {
            actionNotify = (IMediaStreamActionNotify) iMediaStream.getProperties().get("streamActionNotifier");
        }
        if (actionNotify != null) {
            iMediaStream.removeClientListener(actionNotify);
        }
    }

    /**
     * Exposes the configured hasher to the web UI and other users of the token handler interface.
     */
    @Override
    public String hash(String s) {
        return tokenHasher.hash(s);
    }

    /**
     * Extract the token from query string parameters
     */
    @Override
    public String parseTokenFromQuery(String queryString) {
        // A null query gives null. Trailing path pieces are cut first, then the query is split on
        // "&" and the first parameter starting with "<name>=" wins. Example with name "t":
        // "a=1&t=abc/_definst_/" loses "/", then "/_definst_", and yields "abc".
        if (queryString != null) {
            // Only one trailing "/" is removed, and this happens before the "/_definst_" check so
            // that a suffix of "/_definst_/" is fully removed.
            if (queryString.endsWith("/")) queryString = queryString.substring(0, queryString.length() - 1);
            // 10 is the length of "/_definst_", so only that suffix is cut.
            if (queryString.endsWith("/_definst_")) queryString = queryString.substring(0, queryString.length() - 10);
            // Values are returned as they appear, without URL decoding. A parameter named "tt"
            // does not match name "t" because the prefix includes "=".
            String[] params = queryString.split("&");
            for (String s : params) {
                // Returns everything after "name=", which may be an empty string for "t=".
                if (s.startsWith(config.getTokenParameter() + "=")) return s.substring(config.getTokenParameter().length() + 1);
            }
            return null;
        } else return null;
    }

    /**
     * Resolve StreamUser from token
     *
     * @param hashedToken hashed form of the token
     * @param originalToken the token as received from the client
     * @param ip IP address of the client
     * @return the user resolved by the tokenResolver, or null
     */
    @Override
    public StreamUser resolveToken(String hashedToken, String originalToken, String ip) {
        // Delegates to the resolver chosen in onAppStart, so UI and module resolve tokens the same
        // way.
        return tokenResolver.resolveToken(hashedToken, originalToken, ip);
    }

    /**
     * DASH session teardown uses the common disconnect path.
     */
    public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash client) {
         onDisconnect(new HttpConnection(client, config.getIpOverrideHttpHeader()));
    }

    /**
     * Verbose messages are logged at info level, and only when verbose mode is on, which it is by
     * default.
     */
    public void logVerbose(String s) {
        if (config.isVerbose()) logInfo(s);
    }

    /**
     * Used for misconfiguration notices that do not stop processing.
     */
    public void logWarning(String s){
        logger.warn(s);
    }

    /** If requested (property wrench.connect.authorization.url) call webservice to decide if the client can play a stream or not.
     *  Relevant only for RTMP, because HTTP connections are authorized when they connect
     */
    public void play(IClient iClient, RequestFunction requestFunction, AMFDataList amfDataList) {
        // RTMP only: bypassed clients may play when the bypass play flag is on. Others must pass
        // stream name, SQL and webservice checks; on failure, public mode still lets them play but
        // clears the verified mark, and otherwise the client is shut down.
        addAppToMdc();
        Connection connection = new ClientConnection(iClient);
        String username = ClientAttributes.getUserName(connection);
        // Takes the raw AMF argument at index 3, without the extension and query stripping that
        // extractStreamName applies for publish.
        String stream = getParamString(amfDataList, 3);

        logInfo("User " + username + " is starting to play stream " + stream + ", performing onPlay authorizations");

        // Bypass only skips these checks when the separate play flag is on; otherwise bypassed
        // clients are checked like everyone else.
        if (ClientAttributes.isBypassed(connection) && config.isBypassIpAllowedToPlay()) {
            logInfo("User from bypassed IP (" + iClient.getIp() + ") is allowed to play stream " + stream);
            invokePrevious(this, iClient, requestFunction, amfDataList);
        } else {

            // Short-circuits in order, so a blacklisted name never reaches the database or the
            // webservice.
            boolean allow = streamNameValidation(stream)
                    && onConnectSqlAuthorization(username, stream, ClientAttributes.isEncoder(connection))
                    && onConnectWebserviceAuthorization(username, stream, ClientAttributes.getToken(connection), connection.getIp(), StreamEvent.Play, connection.getId(), connection);

            if (allow) {
                logInfo("All onPlay checks passed for " + username);
                invokePrevious(this, iClient, requestFunction, amfDataList);
            } else if (isPublicMode()) {
                logInfo("Not shutting down client with name " + username + " because Wrench is in public mode, but setting it unverified");
                ClientAttributes.clearVerified(connection);
                invokePrevious(this, iClient, requestFunction, amfDataList);
            } else {
                // No reject is sent here; the client is shut down directly.
                logInfo("Shutting down client with name " + username);
                connection.shutdown();
            }

        }

    }

    /**
     * Reads a property with a default and then removes it from the instance properties, so each
     * key yields its value only once.
     */
    private String getPropertyStr(String name, String defaultVal) {
        String result = appInstance.getProperties().getPropertyStr(name, defaultVal);
        // After removal, a second read of the same name returns the default.
        appInstance.getProperties().remove(name);
        return result;
    }

    /**
     * Same read-and-remove behavior as getPropertyStr, for booleans.
     */
    private boolean getPropertyBoolean(String name, boolean defaultVal) {
        boolean result = appInstance.getProperties().getPropertyBoolean(name, defaultVal);
        appInstance.getProperties().remove(name);
        return result;
    }

    /**
     * Same read-and-remove behavior, for integers.
     */
    private int getPropertyInt(String name, int defaultVal) {
        int result = appInstance.getProperties().getPropertyInt(name, defaultVal);
        appInstance.getProperties().remove(name);
        return result;
    }

    /**
     * MDC values are per thread, so every entry point calls this to tag log lines with the
     * application and instance names. It requires appInstance to be set.
     */
    private void addAppToMdc() {
        MDC.put("applicationName", appInstance.getApplication().getName());
        MDC.put("applicationInstanceName", appInstance.getName());
    }

    /**
     * For HasApplicationInstance
     */
    @Override
    public IApplicationInstance getApplicationInstance() {
        // Returns the instance stored by onAppStart, which onAppStop overwrites.
        return appInstance;
    }

    /**
     * For HasApplication
     */
    @Override
    public IApplication getApplication() {
        // Set once in onAppStart.
        return application;
    }

    /**
     * Replaces the configuration that every check reads. Objects built in onAppStart keep their
     * own references, and the resolver, hasher and threads are not rebuilt.
     */
    void setConfig(Configuration config) {
        this.config = config;
    }
}
