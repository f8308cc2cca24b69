/*
 * Runs an embedded Spark web server that serves the wrench admin pages and a JSON API for one
 * streaming application instance. The server covers login and logout, viewing, editing, saving and
 * exporting the shared Configuration object, and listing or kicking live connections. Every route
 * reads or mutates the same Configuration instance that was passed to the constructor, so an edit
 * made through the API is seen at once by the other routes. start must be called before any
 * request arrives, because it stores the application providers that the route lambdas read. A
 * before-filter attaches logging context to each request and gates /wrench paths on a session
 * username, and two exception handlers turn failures into JSON error bodies.
 */
package com.evvinia.wrench.ui;

import com.google.gson.Gson;
import com.evvinia.ClientAttributes;
import com.evvinia.common.HasApplication;
import com.evvinia.common.HasApplicationInstance;
import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.Connection;
import com.evvinia.domain.HttpConnection;
import com.evvinia.domain.RtpConnection;
import com.evvinia.wrench.config.Config;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.rtp.model.RTPSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.MDC;

import spark.ModelAndView;
import spark.Route;
import spark.Spark;
import spark.SparkBase;
import spark.template.thymeleaf.ThymeleafTemplateEngine;

public class WrenchWebServer {

    /**
     * Shared, mutable settings object: updateConfigRoute writes its fields by reflection, and the
     * config, export and save routes read the current values.
     */
    private final Configuration configuration;

    private final WMSLogger logger;

    private final Gson gson = new Gson();

    /**
     * Assigned in start and read inside route lambdas at request time, so every request resolves
     * the current application instance.
     */
    private HasApplicationInstance applicationInstanceProvider;

    private HasApplication applicationProvider;

    private String version;


    public WrenchWebServer(String version, Configuration configuration, WMSLogger logger) {
        this.version = version;
        this.configuration = configuration;
        this.logger = logger;
    }

    /**
     * Registers routes, filters and exception handlers on Spark's static server, so the port and
     * static file location are set first. When disableAuthentication is true, the session check in
     * the before-filter is skipped for every path.
     */
    public void start(HasApplicationInstance applicationInstanceProvider, HasApplication applicationProvider, int port, boolean disableAuthentication) {

        this.applicationInstanceProvider = applicationInstanceProvider;
        this.applicationProvider = applicationProvider;

        SparkBase.port(port);
        SparkBase.staticFileLocation("/META-INF/resources/");


        Spark.get("/wrench/login", (request, response) -> { // login page
            final Map<String, String> model = new HashMap<>();
            return new ModelAndView(model, "login");
        }, new ThymeleafTemplateEngine());

        // LoginRoute checks the posted credentials, and its result object is serialised to JSON by
        // Gson.
        Spark.post("/wrench/login", new LoginRoute(applicationProvider, logger), (Object model) -> gson.toJson(model)); // check login




        // Invalidates any session, then redirects with a loggedOut fragment; the null return means
        // no body is written.
        Spark.get("/wrench/logout", (request, response) -> {
            if (request.session() != null) {
                request.session().invalidate();
            }
            response.redirect("/wrench/login#/?loggedOut");
            return null;
        }, (Object model) -> gson.toJson(model));


        Spark.get("/wrench/dashboard/summary", summaryRoute(), (Object model) -> gson.toJson(model));

        Spark.get("/wrench/config", configRoute(), (Object model) -> gson.toJson(model));

        Spark.post("/wrench/config", updateConfigRoute(), (Object model) -> gson.toJson(model));
        Spark.post("/wrench/save", saveConfigRoute(), (Object model) -> gson.toJson(model));

        Spark.get("/wrench/main", new MainViewRoute(), new ThymeleafTemplateEngine());

        Spark.get("/wrench/manage", new ManageViewRoute(), new ThymeleafTemplateEngine());
        Spark.get("/wrench/manage/kick/:username", kickUserRoute(), (Object model) -> gson.toJson(model));
        Spark.get("/wrench/manage/sessions", sessionsRoute(), (Object model) -> gson.toJson(model));

        Spark.get("/wrench/export/xml", exportXmlRoute());

        // Puts the application and instance names into the log4j MDC so that log lines from this
        // request carry them. Any path under /wrench other than the exact /wrench/login needs a
        // session with a username attribute; otherwise the client is redirected to the login page
        // and halt stops the request before the route runs.
        Spark.before((request, response) -> {
            MDC.put("applicationName", applicationProvider.getApplication().getName());
            MDC.put("applicationInstanceName", applicationInstanceProvider.getApplicationInstance().getName());

            String path = request.pathInfo();

            if (path.startsWith("/wrench")) {
                if (!path.equals("/wrench/login") && !disableAuthentication) {
                    if (request.session() == null || request.session().attribute("username") == null) {
                        response.redirect("/wrench/login");
                        Spark.halt();
                    }
                }
            }
        });

        // ConfigValidationException has its own handler and becomes a 400, while any other
        // exception falls to the general handler below and becomes a 500. Both handlers write JSON
        // containing the message, the full stack trace and the exception class name.
        Spark.exception(ConfigValidationException.class, (exception, request, response) -> {
            response.status(400);
            Map<String, Object> map = new HashMap<>();
            map.put("errorMessage", exception.getMessage());
            map.put("stackTrace", ExceptionUtils.getStackTrace(exception));
            map.put("exception", exception.getClass().getCanonicalName());
            response.body(gson.toJson(map));

            this.logger.error("Configuration validation error: " + exception.getMessage());
        });
        Spark.exception(Exception.class, (exception, request, response) -> {
            response.status(500);
            Map<String, Object> map = new HashMap<>();
            map.put("errorMessage", exception.getMessage());
            map.put("stackTrace", ExceptionUtils.getStackTrace(exception));
            map.put("exception", exception.getClass().getCanonicalName());
            response.body(gson.toJson(map));

            this.logger.error("Error handling web request " + request.contextPath(), exception);
        });

    }

    /**
     * Writes a backup of the current config file before overwriting it, so a copy exists if the
     * save goes wrong. Any exception is logged and rethrown, and the general exception handler
     * then answers with a 500.
     */
    private Route saveConfigRoute() {
        return (request, response) -> {

            try {
                ConfigBackup backup = new ConfigBackup(applicationProvider.getApplication().getConfigPath());
                String backupFileName = backup.createBackup();
                logger.info("Backup file created before writing config: " + backupFileName);

                // Boolean.valueOf gives true only for "true" in any letter case, so a missing or
                // misspelled minimize parameter means false.
                boolean minimize = Boolean.valueOf(request.queryParams("minimize"));
                backup.saveConfig(configuration, minimize);
                logger.info("Configuration saved");

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw e;
            }

            return "OK";
        };
    }

    /**
     * Wraps the Property entries from toXml in a single Properties root element and serves the
     * result as text/xml.
     */
    private Route exportXmlRoute() {
        return (request, response) -> {
            StringBuilder sb = new StringBuilder();

            sb.append("<Properties>\n");

            sb.append(toXml(configuration));

            sb.append("</Properties>\n");

            response.type("text/xml");
            return sb.toString();
        };
    }

    /**
     * Emits one Property element for each field of Configuration that carries a Config annotation,
     * named by its configKey. Null values and empty strings are skipped, but false or 0 are still
     * written. Values are XML-escaped, while keys are written as they are. An exception on one
     * field is printed, that field is left out, and the loop moves on to the next field.
     */
    private String toXml(Configuration configuration) {

        StringBuilder sb = new StringBuilder();

        for (Field field : Configuration.class.getDeclaredFields()) {

            Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);

            if (annotations != null && annotations.length > 0) {
                Config configAnnotation = annotations[0];

                try {
                    field.setAccessible(true);
                    Object value = field.get(configuration);
                    if (value != null && !"".equals(value)) {
                        sb.append("<Property>\n");
                        sb.append("  <Name>").append(configAnnotation.configKey()).append("</Name>\n");
                        sb.append("  <Value>").append(StringEscapeUtils.escapeXml(String.valueOf(value))).append("</Value>\n");
                        sb.append("</Property>\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }


    /**
     * Reports the application name, the instance name, this server's version and the JVM's
     * java.version property.
     */
    private Route summaryRoute() {
        return (request, response) -> new SummaryResponse(applicationProvider.getApplication().getName(), applicationInstanceProvider.getApplicationInstance().getName(), version, System.getProperty("java.version"));
    }

    private Route configRoute() {
        return (request, response) -> {
            return configMap();
        };
    }

    /**
     * Maps each Config-annotated field to its current value, keyed by configKey with dots replaced
     * by underscores; for example, "a.b.c" becomes "a_b_c".
     */
    private Object configMap() throws IllegalAccessException {
        Map<String, Object> map = new HashMap<>();
        for (Field field : Configuration.class.getDeclaredFields()) {
            field.setAccessible(true);

            Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);

            if (annotations != null && annotations.length > 0) {
                Config configAnnotation = annotations[0];

                map.put(configAnnotation.configKey().replace('.', '_'), field.get(configuration));
            }
        }
        return map;
    }

    /**
     * Applies a JSON object of key/value pairs to the shared Configuration. Each key is compared
     * with the configKey exactly as written, with dots and no underscores, and keys that match no
     * field are ignored without any error. Only String, boolean and int fields can be set, and a
     * matching field of any other type fails the whole request. Keys applied before a failure keep
     * their new values. The response is the refreshed configMap.
     */
    private Route updateConfigRoute() {
        return (request, response) -> {

            logger.info("Config update: " + request.body());

            Map<String, Object> map = gson.fromJson(request.body(), Map.class);

            map.forEach((key, value) -> {
                for (Field field : Configuration.class.getDeclaredFields()) {
                    field.setAccessible(true);

                    Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);

                    if (annotations != null && annotations.length > 0) {
                        Config configAnnotation = annotations[0];

                        if (configAnnotation.configKey().equals(key)) {
                            Class fieldType = field.getType();
                            if (fieldType == String.class || fieldType == boolean.class || fieldType == int.class) {
                                try {
                                    // Gson parses JSON numbers as Double
                                    if (fieldType == int.class && value instanceof Double) {
                                        // Math.round turns a number such as 2.6 from the client
                                        // into 3 instead of truncating it. Values other than
                                        // Double, such as a Boolean for a boolean field, are
                                        // passed to field.set as they are.
                                        value = Integer.valueOf((int) Math.round((double) value));
                                    }

                                    // Field.set throws IllegalArgumentException when the value's
                                    // type does not fit the field, for example a String for an int
                                    // or null for a primitive; the catch below logs it and
                                    // rethrows it as a RuntimeException.
                                    field.set(configuration, value);
                                } catch (Exception e) {

                                    logger.error("Error saving field " + key + ", error: " + e.getMessage(), e);
                                    throw new RuntimeException(e);
                                }
                            } else {
                                logger.error("Unsupported field type: " + fieldType.getCanonicalName());
                                throw new RuntimeException("Unsupported field type: " + fieldType.getCanonicalName());
                            }
                        }
                    }
                }
            });

            return configMap();
        };
    }

    /**
     * Compares the path username case-insensitively with each live connection's user name. Each
     * match is marked as killed before it is shut down, rejected and disconnected. The response
     * reports how many connections matched, which is 0 when none did.
     */
    private Route kickUserRoute() {
        return (request, response) -> {
            response.type("application/json");

            String username = request.params("username");

            logger.info("Kicking out user " + username);

            List<Connection> connections = listConnections();

            int n = 0;
            for (Connection c : connections) {
                if (username.equalsIgnoreCase(ClientAttributes.getUserName(c))) {
                    ClientAttributes.markKilled(c);
                    c.shutdown();
                    c.reject();
                    c.disconnect();
                    n++;
                }
            }

            Map<String, Object> result = new HashMap<>();
            result.put("username", username);
            result.put("kickCount", n);

            return result;
        };
    }

    /**
     * Builds one list of Connection wrappers covering the client, HTTP streamer and RTP sessions
     * of the current instance, in that order. A null list from the instance counts as empty.
     */
    private List<Connection> listConnections() {
        List<Connection> list = new ArrayList<>();

        IApplicationInstance appInstance = applicationInstanceProvider.getApplicationInstance();

        List<IClient> clients = nonNullList(appInstance.getClients());
        for (IClient c : clients) {
            list.add(new ClientConnection(c));
        }


        List<IHTTPStreamerSession> httpstream = nonNullList(appInstance.getHTTPStreamerSessions());
        for (IHTTPStreamerSession h : httpstream) {
            // HTTP connections get the configured header name to use when overriding their IP
            // address.
            list.add(new HttpConnection(h, configuration.getIpOverrideHttpHeader()));
        }

        List<RTPSession> rtpSessions = nonNullList(appInstance.getRTPSessions());
        for (RTPSession r : rtpSessions) {
            list.add(new RtpConnection(r));
        }

        return list;
    }

    /**
     * Builds one JSON object per live connection, with its identity, user attributes, timing and
     * traffic counters.
     */
    private Route sessionsRoute() {
        return (request, response) -> {
            response.type("application/json");

            List<Connection> list = listConnections();

            logger.info("Number of connections: " + list.size());

            List<Map<String, Object>> result = new LinkedList<>();

            for (Connection c : list) {
                Map<String, Object> session = new HashMap<>();

                session.put("sessionid", c.getId());
                session.put("username", ClientAttributes.getUserName(c));
                session.put("ip", c.getIp());
                session.put("streamname", c.getStreamName());
                session.put("connecttime", c.getConnectTime());
                // A connection without an elapsed-time value reports null here instead of
                // throwing.
                session.put("elapsedtime", c.getElapsedTime() == null ? null : c.getElapsedTime().getTimeSeconds());
                session.put("token", ClientAttributes.getToken(c));
                session.put("encoder", ClientAttributes.isEncoder(c));
                session.put("bitratelimit", ClientAttributes.getBitrateLimit(c));
                // The byte rates are cast to int, which drops any fractional part; for example, a
                // rate of 1234.9 is reported as 1234.
                session.put("byteratein", (int) c.getIoCounter().getMessagesInBytesRate());
                session.put("byterateout", (int) c.getIoCounter().getMessagesOutBytesRate());
                session.put("totalinbytes", c.getIoCounter().getMessagesInBytes());
                session.put("totaloutbytes", c.getIoCounter().getMessagesOutBytes());

                result.add(session);
            }


            return result;
        };
    }

    /**
     * Returns the list that was passed in, or an immutable empty list when it is null, so callers
     * can loop without a null check.
     */
    private <T> List<T> nonNullList(List<T> list) {
        if (list == null) {
            return Collections.emptyList();
        } else {
            return list;
        }
    }


    /**
     * Stops Spark's static embedded server, which ends every route registered in start.
     */
    public void stop() {
        Spark.stop();
    }

}
