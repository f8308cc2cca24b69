/*
 * Holds the settings that govern how streaming connections are checked and tracked. These cover
 * database connection details, token lookup and invalidation, bypass addresses, allow and deny
 * patterns, lifecycle SQL queries and webservice URLs, pay-per-view and per-minute monitoring,
 * public-mode switching and a web interface. Each setting is a private field with a plain getter
 * and setter, and most fields carry a Config annotation whose configKey names the setting and
 * whose other attributes give its label, help text, widget, group, options and visibility. Inside
 * this class only configKey and defaultValue are read, by three reflective methods that scan the
 * declared fields to list every key, return a key's current value as text, or return its annotated
 * default. A new instance takes its values from the field initializers alone, and
 * setConcurrencyCheckMode is the only setter that transforms its input, by lowercasing it.
 */
package com.evvinia.domain;

import com.evvinia.common.NotObfuscated;
import com.evvinia.wrench.config.Config;
import com.evvinia.wrench.config.WidgetType;
import com.evvinia.wrench.ui.ConfigGroups;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * All state lives in the fields and nothing is computed or cached. The reflective helpers read
 * Configuration.class rather than getClass(), so they do not see fields that a subclass adds.
 */
public class Configuration implements NotObfuscated {
    /**
     * applicationName and applicationInstance carry no Config annotation, so getConfigKeys never
     * lists them and no key reaches them through getConfigValue. They start null and change only
     * through their setters.
     */
    private String applicationName;
    private String applicationInstance;

    /**
     * Initialized to the same driver class name as its defaultValue. The options text begins with
     * a comma, so a comma-separated reading yields an empty first choice ahead of the four driver
     * class names; that empty choice is the no-database setting the help text describes. Every
     * annotation below whose visibleExpr reads v('wrench.db.driver') ties its visibility to this
     * key's value.
     */
    @Config(configKey = "wrench.db.driver", label = "wrench.db.driver",
            help = "The name of the JDBC driver class. The default is that of MySQL, but if you don't want to use "
                    + "any database features, you need to set in explicitly to empty string to go into no-database mode.",
            defaultValue = "com.mysql.jdbc.Driver", widgetType = WidgetType.SELECT,
            group= ConfigGroups.Database_Settings,
            options = ",com.mysql.jdbc.Driver,org.h2.Driver,net.sourceforge.jtds.jdbc.Driver,org.postgresql.Driver")
    private String jdbcDriver = "com.mysql.jdbc.Driver";

    /**
     * Shown only while the driver key has a value, per its visibleExpr. The same expression recurs
     * on the user and password fields and on every SQL setting below except
     * wrench.duplicate.drop.sql. The initializer repeats the defaultValue, so a fresh instance and
     * getDefaultValueAsString agree for this key.
     */
    @Config(configKey = "wrench.db.url", label = "wrench.db.url", help = "The JDBC url to your database",
            defaultValue = "jdbc:mysql://localhost:3306", widgetType = WidgetType.TEXTBOX,
            group= ConfigGroups.Database_Settings,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String jdbcUrl = "jdbc:mysql://localhost:3306";

    /**
     * Has no initializer, so the field starts null even though its defaultValue is empty text.
     * getConfigValue returns null for it until it is set, and getDefaultValueAsString also returns
     * null because it reports a blank default as null.
     */
    @Config(configKey = "wrench.db.user", label = "wrench.db.user", help = "The username to connect to the db",
            defaultValue = "",
            widgetType = WidgetType.TEXTBOX,
            group= ConfigGroups.Database_Settings,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String jdbcUser;

    /**
     * Follows the same pattern as the user field above: it starts null, its default is blank, and
     * getConfigValue returns its current text for its key like any other annotated field.
     */
    @Config(configKey = "wrench.db.pass", label = "wrench.db.pass", help = "The password to connect to the db",
            defaultValue = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Database_Settings,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String jdbcPass;

    /**
     * Set explicitly to null. With a blank defaultValue, getDefaultValueAsString also reports null
     * for this key, so no token exists until setEncoderToken is called with one.
     */
    @Config(configKey = "wrench.encoder.token", label = "wrench.encoder.token",
            help = "The hardcoded token that is used by your encoders, e.g. your Flash Media Live Encoder (FMLE) or ffmpeg "
                    + "to push the stream. This allows them to pass through Wrench's authentication and authorization. "
                    + "This is obviously not the only way you need to secure your publishers. Use IP filtering and all the other "
                    + "settings that Wowza itself offers you to restrict your sources. This setting has no default for security "
                    + "reasons, so it is mandatory to set your own. If you don't set this, Wrench will refuse your publisher unless "
                    + "that has a valid generated token too.",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Settings,
            defaultValue = "")
    private String encoderToken = null;

    /**
     * A raw List that starts as an empty ArrayList, so getConfigValue returns empty text for it
     * rather than null. Element types are not checked: getConfigValue joins String.valueOf of each
     * element with commas, so two elements x and y read back as x,y. The blank defaultValue makes
     * getDefaultValueAsString return null.
     */
    @Config(configKey = "wrench.bypass.ip", label = "wrench.bypass.ip",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking,
            help = "You can define a comma separated list of IP addresses (or subnets with CIDR notation), which go to a whitelist. "
                    + "Any connection, encoder or client is accepted from these addresses. This can be used in case of "
                    + "hardware encoders that don't support query parameter sending in the URL.",
            defaultValue = "")
    private List bypassIp = new ArrayList();

    /**
     * Applies only to connections from the bypassIp list. It starts false like its defaultValue,
     * and getConfigValue renders it as the text true or false.
     */
    @Config(configKey = "wrench.bypass.publish.allowed", label = "wrench.bypass.publish.allowed",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Token_Checking,
            help = "If enabled, then connections from the configured bypass IP addresses are always allowed to "
                    + "publish, no authorization is made via webservice or SQL. This is a convenience property for "
                    + "these cases.",
            defaultValue = "false")
    private boolean bypassIpAllowedToPublish = false;

    /**
     * Play-side counterpart of the publish flag above. The two flags are independent, so a bypass
     * address can be allowed to play without being allowed to publish, or the reverse.
     */
    @Config(configKey = "wrench.bypass.play.allowed", label = "wrench.bypass.play.allowed",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Token_Checking,
            help = "If enabled, then connections from the configured bypass IP addresses are always allowed to "
                    + "play, no authorization is made via webservice or SQL. This is a convenience property for "
                    + "these cases.",
            defaultValue = "false")
    private boolean bypassIpAllowedToPlay = false;

    /**
     * Holds the name of the query parameter, not a token. With the initial t, a URL ending
     * ?t=abc123 carries the token abc123. The initializer and the defaultValue agree.
     */
    @Config(configKey = "wrench.token.url.parameter", label = "wrench.token.url.parameter",
            help = "The GET parameter in the connection URLs that carry the tokens. E.g. `http://myserver/myapp/mystream?t=abc123`",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Settings,
            defaultValue = "t")
    private String tokenParameter = "t";

    /**
     * Starts null rather than the empty defaultValue, as do the other hook query fields that have
     * no initializer, so reading code sees null, not empty text, until a setter runs. Per the help
     * text, its :encoder parameter comes from the encoder column of the token resolver query's
     * result.
     */
    @Config(configKey = "wrench.connect.authorization.sql", label = "wrench.connect.authorization.sql",
            help = "Optional. If set, it is executed whenever a user successfully passed the token check. "
                    + "If the query returns at least one row, the authorization is successful, otherwise the connection "
                    + "is refused. "
                    + "Parameter: `:username`, `:stream`, `:encoder`. encoder is either true or false depending on what "
                    + "the `wrench.token.resolver.sql`'s result set contains in the encoder column",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Lifecycle_Hooks,
            visibleExpr = "v('wrench.db.driver') !== ''",
            defaultValue = "")
    private String onConnectAuthSql;

    /**
     * Runs on every disconnect, of players and encoders alike. Its :elapsedtime parameter is a
     * double count of seconds, so a client connected for a minute and a half gives 90.0.
     */
    @Config(configKey = "wrench.disconnect.log.time.sql", label = "wrench.disconnect.log.time.sql",
            help = "SQL query that is executed when any client disconnects. "
                    + "Can be used for simple audit purposes. "
                    + "Parameters are: `:username`, `:session`, `:stream`, `:servername` and `:elapsedtime`, this one is of type double, "
                    + "containing the seconds the player was connected",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Lifecycle_Hooks,
            visibleExpr = "v('wrench.db.driver') !== ''",
            defaultValue = "")
    private String onDisconnectLogTimeSql;

    /**
     * Unlike the other SQL hooks here, this annotation has no visibleExpr, so its visibility does
     * not follow the driver key. :username is its only listed parameter.
     */
    @Config(configKey = "wrench.duplicate.drop.sql", label = "wrench.duplicate.drop.sql",
            help = "Optional. If set, it is executed whenever a client is refused by the concurrent player check. "
                    + "Parameters: "
                    + "`:username`",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Lifecycle_Hooks,
            since = "2015.03.26",
            defaultValue = "")
    private String onDuplicateCheckDropSql;

    /**
     * The pattern text is stored as given. This class neither compiles nor validates it, so an
     * invalid expression is accepted without error. The field starts null.
     */
    @Config(configKey = "wrench.stream.whitelist", label = "wrench.stream.whitelist",
            help = "Regular expression that every played stream name has to match if specified",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking,
            defaultValue = "")
    private String streamWhitelist;

    /**
     * Blacklist counterpart of streamWhitelist, also stored as uncompiled text and starting null.
     * Taken together, the two help texts require a played stream name to match the whitelist and
     * not match the blacklist.
     */
    @Config(configKey = "wrench.stream.blacklist", label = "wrench.stream.blacklist",
            help = "Regular expression no played stream can match if specified",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking,
            defaultValue = "")
    private String streamBlacklist;

    /**
     * Runs after a successful connection and receives both :token and :hashedtoken. The help text
     * of wrench.duplicate.check.sql relies on this hook to add players to a database table, with
     * the disconnect query removing them.
     */
    @Config(configKey = "wrench.connect.accept.sql", label = "wrench.connect.accept.sql",
            help = "Optional. If set, it is executed whenever a client successfully connected. "
                    + "Parameter: `:username`, `:token`, `:hashedtoken`, `:ip`, `:servername`",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking,
            since = "2014.11.05",
            visibleExpr = "v('wrench.db.driver') !== ''",
            defaultValue = "")
    private String onClientAcceptSql;

    /**
     * Decides publishing by row count alone. Per its help text, zero rows deny publishing and any
     * row allows it, whatever the columns hold.
     */
    @Config(configKey = "wrench.publish.authorization.sql", label = "wrench.publish.authorization.sql",
            help = "Optional. If set, it is executed whenever an RTMP or RTP client starts publishing a stream. "
                    + "If it returns zero rows, the publishing is denied, otherwise publishing is allowed. "
                    + "Parameter: `:username`, `:stream`",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Lifecycle_Hooks,
            visibleExpr = "v('wrench.db.driver') !== ''",
            since = "", defaultValue = "")
    private String onPublishAuthSql;

    /**
     * Expected to return the columns username (required), ip, timestamp and encoder. Per their
     * help texts, ip feeds the check turned on by wrench.token.ip.check and timestamp feeds the
     * expiry check set by wrench.token.expiry.sec. The help of wrench.token.resolver.url calls the
     * two resolvers mutually exclusive, but this class stores both independently and enforces
     * nothing between them.
     */
    @Config(configKey = "wrench.token.resolver.sql", label = "wrench.token.resolver.sql",
            help = "The query which should return the username and optionally the IP address and the token generation timestamp "
                    + "for a given token. The substituted parameter is :hashedtoken. Expected to return the username in column "
                    + "username (this is mandatory), the IP address in column ip (optional), the token's generation timestamp "
                    + "in column timestamp (needed only if token expiration check is enabled, the type of the client "
                    + "(i.e. encoder or player) in column encoder with boolean datatype or string true/false. "
                    + "E.g. `select user as username, ip, timestamp from wtb_tokens where token=:hashedtoken`",
            defaultValue = "",
            since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String tokenResolverQuery;

    /**
     * Has no visibleExpr, so it stays visible when no database driver is set. Only the username
     * field of the JSON reply is mandatory per its help text.
     */
    @Config(configKey = "wrench.token.resolver.url", label = "wrench.token.resolver.url",
            help = "The URL of the webservice responsible for determining the username and token generation timestamp for a given token. "
                    + "This config parameter excludes the usage of `wrench.token.resolver.sql` mutually. "
                    + "The message sent to the webservice is: `{\"applicationName\":\"live\", \"applicationInstance\":\"_default_\", "
                    + "\"token\":\"foobar\"}`. The expected response format is: `{\"username\":\"john\",\"timestamp (optional)\": 1430484962, "
                    + "\"encoder (optional)\": true}`. Only the username field is mandatory.",
            defaultValue = "",
            since = "2015.05.01",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking)
    private String tokenResolverUrl;

    /**
     * Runs right after the token is resolved, with :hashedtoken and :username. Deleting or marking
     * the token's row here makes each token resolvable only once.
     */
    @Config(configKey = "wrench.token.invalidate.sql", label = "wrench.token.invalidate.sql",
            help = "A SQL query that is executed right after the token has been resolved. Substituted parameter is `:hashedtoken` and `:username`. This can be used "
                    + "to mark the token as used, so no further resolve attempts can use it again. "
                    + "Example: `delete from wtb_tokens where token=:hashedtoken`",
            defaultValue = "",
            since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String tokenInvalidateQuery;

    /**
     * Relies on the ip column returned by the resolver. Per the help text, with this on a token is
     * honored only from the address bound to it.
     */
    @Config(configKey = "wrench.token.ip.check", label = "wrench.token.ip.check",
            help = "If set to true, the connection is only accepted if the client's IP address "
                    + "matches the one bound to the token. The expected IP address has to be returned in the ip column "
                    + "from the token resolver query",
            defaultValue = "false", since = "",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Token_Checking)
    private boolean ipCheckEnabled = false;

    /**
     * 0 turns the expiry check off. The setter stores any int, including negative values, without
     * a range check. Per the help text, numeric timestamps count as Unix seconds and date-like
     * ones are converted in the JVM's time zone.
     */
    @Config(configKey = "wrench.token.expiry.sec", label = "wrench.token.expiry.sec",
            help = "The number of seconds in which a token expires. Expired tokens are not accepted. "
                    + "The token's generation timestamp has to be returned by the token resolver query in the timestamp column."
                    + " This column can be either of number type, in this case it is assumed to be a Unix timestamp. If it is a date-like "
                    + "datatype, it is converted to Unix timestamp internally assuming the timezone of the JVM. "
                    + "0 means no checking.",
            defaultValue = "0", since = "",
            widgetType = WidgetType.NUMERIC,
            group = ConfigGroups.Token_Checking)
    private int expiryPeriodInSec = 0;

    /**
     * Turns duplicate detection on. wrench.duplicate.check.mode chooses the attribute that is
     * compared, and wrench.duplicate.check.sql can replace the in-memory count with a query.
     */
    @Config(configKey = "wrench.duplicate.check", label = "wrench.duplicate.check",
            help = "If set to true, all connections are only accepted if there is "
                    + "no active player with the same username. Please note that upon "
                    + "ungraceful disconnection of the players, it might take a while for "
                    + "Wowza to notice the disconnection. This is controlled by the VHost's "
                    + "`idleDisconnectTimeout` setting.",
            defaultValue = "false", since = "",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Token_Checking)
    private boolean concurrencyCheck = false;

    /**
     * Per its help text, the n+1th connection is then accepted and another of the user's sessions
     * is dropped instead. The help of wrench.duplicate.check.sql states that this drop does not
     * work when checking is SQL based.
     */
    @Config(configKey = "wrench.duplicate.drop.other", label = "wrench.duplicate.drop.other",
            help = "If switched on in Wrench, given you have a limit of n concurrent "
                    + "players, when the n+1 th player connects, the connection is accepted, but "
                    + "a randomly picked other used is going to be dropped.",
            defaultValue = "false", since = "",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Token_Checking)
    private boolean dropOtherDuplicate = false;

    /**
     * Maximum number of concurrent sessions per user, effective only while wrench.duplicate.check
     * is on. With the initial 1, one session is allowed and the next one counts as a duplicate;
     * with 3, the fourth would. The setter stores any int unchecked.
     */
    @Config(configKey = "wrench.duplicate.limit", label = "wrench.duplicate.limit",
            help = "Controls the maximum allowed concurrent sessions per user. Works only if duplicate checking is "
                    + "on.", defaultValue = "1", since = "",
            widgetType = WidgetType.NUMERIC,
            group = ConfigGroups.Token_Checking)
    private int allowedConcurrencyLimit = 1;

    /**
     * Has no initializer, so it starts false, matching its defaultValue. The mode, file, SQL and
     * period settings in the same group are the parameters of the feature this flag enables.
     */
    @Config(configKey = "wrench.switchable.public", label = "wrench.switchable.public",
            help = "Set to true to enable dynamically switchable public mode feature",
            defaultValue = "false", since = "",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Switchable_Public_Mode)
    private boolean switchablePublicMode;

    /**
     * The user-agent and referrer patterns are stored as raw regular-expression text, and all four
     * start null. Per the help texts, the user-agent pair is also applied to the version string
     * sent by RTMP clients.
     */
    @Config(configKey = "wrench.user.agent.blacklist", label = "wrench.user.agent.blacklist",
            help = "Specifies the User-Agent header (or Flashver in case of RTMP clients) blacklist regular expression",
            defaultValue = "", since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking)
    private String userAgentBlacklist;

    @Config(configKey = "wrench.user.agent.whitelist", label = "wrench.user.agent.whitelist",
            help = "Specifies the regular expression that each client's User-Agent header (or Flashver in case of RTMP) has "
                    + "to match",
            defaultValue = "", since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking)
    private String userAgentWhitelist;

    /**
     * Referrer whitelist. Like the other three patterns, an unset value is null, not empty text.
     */
    @Config(configKey = "wrench.http.referrer.whitelist", label = "wrench.http.referrer.whitelist",
            help = "Specifies the regular expression that each client's Http-Referer header has to match",
            defaultValue = "", since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking)
    private String httpReferrerWhitelist;

    @Config(configKey = "wrench.http.referrer.blacklist", label = "wrench.http.referrer.blacklist",
            help = "Specifies the Http-Referrer header blacklist regular expression",
            defaultValue = "", since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking)
    private String httpReferrerBlacklist;

    /**
     * Target of the event POSTs. wrench.disconnect.publish and wrench.ppm.update.publish both send
     * their messages to this same URL.
     */
    @Config(configKey = "wrench.publish.http.url", label = "wrench.publish.http.url",
            help = "An arbitrary URL where Wrench sends HTTP POST messages in JSON format when stream "
                    + "events occur. Events are: `Publish, Unpublish, Pause, Start, Play, Stop, PauseRaw`. "
                    + "The format of the JSON message is: `{stream: \"streamname\", user: \"username\", event: \"eventname\"}`. "
                    + "This feature can be used to sync an external system with these events. "
                    + "The username is the username of the connecting encoder, which assumes that "
                    + "in this scenario encoders won't use encodersecret token, but will connect as regular "
                    + "users with dynamic token.",
            defaultValue = "", since = "2014.11.05",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Token_Checking)
    private String httpPublishUrl;

    /**
     * Starts true. Setting it to false reduces logging, and getConfigValue reports it as true or
     * false.
     */
    @Config(configKey = "wrench.logging.verbose", label = "wrench.logging.verbose",
            help = "If set to false, the amount of logging is reduced. Suggested setting for stabilized production systems.",
            defaultValue = "true", since = "2014.11.05",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Miscellaneous)
    private boolean verbose = true;

    /**
     * Starts true. Per the help text, turning it off leaves RTP session create and destroy events
     * unchecked, which suits camera sources that cannot send a token, while RTMP and HTTP players
     * keep every check.
     */
    @Config(configKey = "wrench.rtp.check.enable", label = "wrench.rtp.check.enable",
            help = "If disabled Wrech won't react to RTP session creation and destroy events (`onRTPSessionCreate` and `onRTPSessionDestroy`). "
                    + "This feature can be used for RTSP IP camera sources, where the camera is not able to pass even "
                    + "a hardcoded token for Wrench. You'll still have all features for RTMP and HTTP based players.",
            defaultValue = "true", since = "",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Token_Checking)
    private boolean enableRtpCheck = true;

    /**
     * Starts false. When on, every incoming HTTP request gets an extra check aimed at direct
     * chunklist requests.
     */
    @Config(configKey = "wrench.http.streamer.request.check.enable", label = "wrench.http.streamer.request.check.enable",
            help = "Enables an extra check on all incoming HTTP queries, which is effective against direct chunklist "
                    + "access attempts. This feature only works on Wowza 4.1.x and above",
            defaultValue = "false", since = "2015.01.23",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Token_Checking)
    private boolean enableHttpStreamerRequestCheck = false;

    /**
     * When set, each connection triggers a JSON POST, and the result field of the reply allows or
     * denies it. On any error, unparseable reply or non-200 status, the decision falls back to
     * wrench.connect.authorization.url.default.result.
     */
    @Config(configKey = "wrench.connect.authorization.url", label = "wrench.connect.authorization.url",
            help = "If set, this enables an external webservice HTTP POST upon each incoming connection. The body of "
                    + "the message is in JSON format: `{\"streamName\": \"mystream\", \"userName\":\"john\", "
                    + "\"token\":\"54ddec75e2294\", \"applicationName\":\"live\", \"applicationInstance\":\"_definst_\"}`. "
                    + "The expected result is HTTP 200 with a JSON content: `{\"result\": \"allow/deny\"}`. The connection is processed "
                    + "depending on the response. If any communication error occurs, or non HTTP 200 response is "
                    + "received, the result is defined by the `..default.result` property.",
            defaultValue = "", since = "2015.02.14",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Lifecycle_Hooks)
    private String onConnectAuthWebservice;

    /**
     * Starts false. It only matters together with wrench.publish.http.url, which receives the
     * disconnect events while this is on.
     */
    @Config(configKey = "wrench.disconnect.publish", label = "wrench.disconnect.publish",
            help = "Controls whether disconnect events are published to the "
                    + "`wrench.publish.http.url` or not",
            defaultValue = "false", since = "",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Lifecycle_Hooks)
    private boolean publishDisconnects = false;

    /**
     * A boolean field shown with a TEXTBOX widget; getConfigValue renders it as true or false.
     * Because it starts false, a failed webservice call denies the connection until this is
     * changed.
     */
    @Config(configKey = "wrench.connect.authorization.url.default.result", label = "wrench.connect.authorization.url.default.result",
            help = "The assumed authorization outcome result in case of any communication error, non-parseable "
                    + "JSON response or any HTTP response other than 200. By default it is false",
            defaultValue = "false", since = "2015.02.14",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Lifecycle_Hooks)
    private boolean onConnectAuthDefaultResult = false;

    /**
     * Starts at 3. Per the help text, up to three connections from the same IP with the same token
     * inside the ticket timeout window count as one, which covers a browser and a media player
     * both opening the stream.
     */
    @Config(configKey = "wrench.http.autoaccept.ticket.count", label = "wrench.http.autoaccept.ticket.count",
            help = "The number of subsequent connections made from the same IP with the same token "
                    + "that are accepted. This is needed when the website contains a direct "
                    + "link to the stream and the browser and the media player application both connect, "
                    + "but we don't want to count them as separate connections",
            defaultValue = "3", since = "",
            widgetType = WidgetType.NUMERIC,
            group = ConfigGroups.Token_Checking)
    private int ticketCount = 3;

    /**
     * Width of the time window used with ticketCount, starting at 15. The annotation gives no unit
     * for it.
     */
    @Config(configKey = "wrench.http.autoaccept.ticket.timeout", label = "wrench.http.autoaccept.ticket.timeout",
            help = "The length of the time window in which the above mentioned subsequent connections "
                    + "are not counted as separate ones.",
            defaultValue = "15", since = "",
            widgetType = WidgetType.NUMERIC,
            group = ConfigGroups.Token_Checking)
    private int ticketTimeout = 15;

    /**
     * Has no initializer, so a new instance holds 0 here while getDefaultValueAsString reports 5
     * for wrench.ppv.grace.period. This class does not copy annotation defaults into fields.
     */
    @Config(configKey = "wrench.ppv.grace.period", label = "wrench.ppv.grace.period",
            help = "Clients disconnecting before this period are not captured by "
                    + "the pay-per-view monitor, so effectively their connection "
                    + "does not count",
            defaultValue = "5", since = "",
            widgetType = WidgetType.NUMERIC,
            group = ConfigGroups.Pay_Per_View_or_Minute)
    private int ppvGracePeriod;

    /**
     * Second half of an update-then-insert pair with wrench.ppv.update.sql: the insert runs only
     * when the update touched no rows. With the two examples, a user's first counted view inserts
     * a count of 1 and each later view adds 1 through the update.
     */
    @Config(configKey = "wrench.ppv.insert.sql", label = "wrench.ppv.insert.sql",
            help = "This query is executed whenever the `wrench.ppv.update.sql` did not update any "
                    + "rows in the database.",
            example = "insert into wtb_views (user, count) values (:username, 1)",
            defaultValue = "", since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Pay_Per_View_or_Minute,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String ppvInsertSql;

    /**
     * Runs once a new connection outlasts the grace period, so connections shorter than that
     * period never reach either PPV query.
     */
    @Config(configKey = "wrench.ppv.update.sql", label = "wrench.ppv.update.sql",
            help = "This is executed whenever a new user's connection time exceeds the grace period.",
            defaultValue = "",
            since = "",
            example = "update wtb_views set count = count + 1 where user=:username",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Pay_Per_View_or_Minute,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String ppvUpdateSql;

    /**
     * Period of the monitor job, starting at 60 seconds. It sets the finest time resolution of the
     * captured PPV and PPM data.
     */
    @Config(configKey = "wrench.monitor.period", label = "wrench.monitor.period",
            help = "The period of the monitor job which performs all PPV and PPM data capture. This determines "
                    + "the minimum resolution in time of your captured data.",
            defaultValue = "60", since = "",
            widgetType = WidgetType.NUMERIC,
            group = ConfigGroups.Pay_Per_View_or_Minute)
    private int monitorPeriodSec = 60;

    /**
     * Runs for every user on each monitor run, with the elapsed time and a session hash built from
     * the username and the connect time, so consecutive sessions of one user fall into separate
     * rows. When it updates nothing, wrench.ppm.insert.sql adds the row.
     */
    @Config(configKey = "wrench.ppm.update.sql", label = "wrench.ppm.update.sql",
            help = "This query is executed for all users each time the monitor job is running. "
                    + "This should be used to update the playing time for each client. The session "
                    + "parameter is a hash generated from the username and the connect time to allow "
                    + "you storing total times of consequtive sessions in the same table.",
            defaultValue = "",
            since = "",
            example = "update wtb_minutes set total=:elapsedtime where user=:username and application=:application "
                    + "and session=:session",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Pay_Per_View_or_Minute,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String ppmUpdateSql;

    /**
     * Has no initializer, so it starts false. When on, PPM updates are also POSTed asynchronously
     * as JSON to wrench.publish.http.url, with one message listing several users.
     */
    @Config(configKey = "wrench.ppm.update.publish", label = "wrench.ppm.update.publish",
            help = "If set to true, the PPM engine will POST JSON messages to the configured "
                    + "`wrench.publish.http.url`. The message format is as follows: "
                    + "`{\"users\": [{\"username\": \"john\", \"duration\":360.578, \"session\":\"\"}], \"event\":\"PpmUpdate\", "
                    + "\"timestamp\":\"2015-03-16 21:40:28.259\"}`. "
                    + "The message is sent asynchronously.",
            defaultValue = "false", since = "2015.03.26",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Pay_Per_View_or_Minute)
    private boolean ppmUpdatePublish;

    /**
     * Insert half of the PPM pair. Its example starts total at 0, and the update on later monitor
     * runs then sets the elapsed time.
     */
    @Config(configKey = "wrench.ppm.insert.sql", label = "wrench.ppm.insert.sql",
            help = "This query is executed whenever the `wrench.ppm.update.sql` does not affect any "
                    + "row in the database. Use it to insert new records into your table.",
            defaultValue = "",
            since = "",
            example = "insert into wtb_minutes (user, application, total, session) values (:username, :application, 0, :session)",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Pay_Per_View_or_Minute,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String ppmInsertSql;

    /**
     * Checked on every monitor run, and a result with zero rows drops the client at once. The
     * query must therefore return a row for as long as the user is still allowed to play.
     */
    @Config(configKey = "wrench.ppm.disconnect.sql", label = "wrench.ppm.disconnect.sql",
            help = "If set, this query is executed periodically on each monitor run. If the query returns 0 rows, "
                    + "the client is immediately dropped. This can be used to dynamically check its PPM balance and "
                    + "drop users if their balance goes down",
            defaultValue = "",
            since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Pay_Per_View_or_Minute,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String ppmDisconnectQuery;

    /**
     * Replaces the in-memory player count with a query that returns an integer, which allows
     * counting across several servers. Per its help text, rows must be added by
     * wrench.connect.accept.sql and removed by wrench.disconnect.log.time.sql, and dropping
     * another duplicate does not work in this mode.
     */
    @Config(configKey = "wrench.duplicate.check.sql", label = "wrench.duplicate.check.sql",
            help = "Optional. When specified Wrench will use this query to check concurrent players instead of "
                    + "using the in-memory list of current players. This feature comes handy when you want to check "
                    + "concurrent players across a set of edge servers. The query must return an integer telling Wrench "
                    + "the number of current players. "
                    + "You need to use the `wrench.connect.accept.sql` query to populate the list of players in the database, "
                    + "and use the `wrench.disconnect.log.time.sql` to remove entries. "
                    + "The drop feature is not working if the checking mode is SQL based. "
                    + "Parameters: "
                    + "`:username`",
            defaultValue = "",
            since = "2015.03.26",
            example = "select count(id) from wtb_duplicates where username=:username",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Lifecycle_Hooks,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String duplicateCheckQuery;

    /**
     * Starts false, which lets every client publish. When true, only clients whose resolver result
     * set the encoder flag to true may publish.
     */
    @Config(configKey = "wrench.publish.encoder.flag.check", label = "wrench.publish.encoder.flag.check",
            help = "When enabled, this makes Wrench more strict about which clients are allowed to publish a stream. "
                    + "The token resolution SQL/webservice can optionally return an encoder flag, that tells Wrench "
                    + "the role of the client. If this checking is on, then only those clients are allowed to publish, "
                    + "who have this flag set to true. By default Wrench is unaware of this role and allows "
                    + "publishing for all clients.",
            defaultValue = "false",
            since = "2015.07.24",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Lifecycle_Hooks)
    private boolean publishEncoderFlagCheck;

    /**
     * Starts false. When true, only HTTPS and RTMPS connections are accepted.
     */
    @Config(configKey = "wrench.force.secure.transport", label = "wrench.force.secure.transport",
            help = "When enabled, only HTTPS and RTMPS connections will be accepted, non-secure "
                    + "transports will be refused.",
            defaultValue = "false",
            since = "2015.05.01",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Lifecycle_Hooks)
    private boolean forceSecureTransport;

    /**
     * Raw text naming the switch mechanism, with options file and sql. It has no initializer and a
     * blank default, so it is null until set. Nothing is checked when it is set; conversion, and
     * any exception, happen only in getPublicCheckMode.
     */
    @Config(configKey = "wrench.switchable.public.check.mode", label = "wrench.switchable.public.check.mode",
            help = "The switch mechanism you want to use. Can be file or sql (case insensitive)",
            defaultValue = "", since = "",
            widgetType = WidgetType.SELECT,
            group = ConfigGroups.Switchable_Public_Mode,
            options = "file,sql")
    private String checkModeStr;

    /**
     * Used when the mode is file. The existence of the file, not its content, selects public mode.
     */
    @Config(configKey = "wrench.switchable.public.check.file", label = "wrench.switchable.public.check.file",
            help = "The name of the file used to determine current mode if check mode is set to file. If "
                    + "the file exists, the mode is assumed to be public, secured otherwise",
            defaultValue = "", since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Switchable_Public_Mode)
    private String publicModeCheckFile;

    /**
     * Used when the mode is sql. Any returned row means public mode and an empty result means
     * secured; the query may use :vhost, :application and :appinstance.
     */
    @Config(configKey = "wrench.switchable.public.check.sql", label = "wrench.switchable.public.check.sql",
            help = "The SQL query used to determine current mode if check mode is set to sql. If the "
                    + "query returns empty result set, the mode is assumed to be secured, if any rows are "
                    + "returned, then public. You can use the following parameters in the query: "
                    + "`:vhost`, `:application`, `:appinstance`",
            defaultValue = "", since = "",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Switchable_Public_Mode,
            visibleExpr = "v('wrench.db.driver') !== ''")
    private String publicModeCheckSql;

    /**
     * Starts as username, matching its defaultValue and first option. It is written through
     * setConcurrencyCheckMode, which lowercases, and read by getConcurrencyCheckMode, which does
     * not, so an input such as Token becomes token before valueOf sees it.
     */
    @Config(configKey = "wrench.duplicate.check.mode", label = "wrench.duplicate.check.mode",
            help = "Controls the attribute which is checked when duplicates are searched. "
                    + "The default value is 'username', that means two sessions with the same "
                    + "resolved username are assumed the same. This is the most natural, however "
                    + "in some cases people want the 'token' to be the base of "
                    + "the checking, not the username.",
            defaultValue = "username",
            since = "",
            widgetType = WidgetType.SELECT,
            group = ConfigGroups.Token_Checking,
            options = "username,token")
    private String concurrencyCheckMode = "username";

    /**
     * Seconds between mode checks, starting at 10. The setter stores any int unchecked.
     */
    @Config(configKey = "wrench.switchable.public.check.period", label = "wrench.switchable.public.check.period",
            help = "The period time of mode checking in seconds",
            defaultValue = "10", since = "",
            widgetType = WidgetType.NUMERIC,
            group = ConfigGroups.Switchable_Public_Mode)
    private int publicModeCheckPeriod = 10;

    /**
     * Has no initializer, so it starts null. Per the help text, lifecycle hooks such as the client
     * accept query can refer to this name.
     */
    @Config(configKey = "wrench.server.logical.name", label = "wrench.server.logical.name",
            help = "Logical name of the server that can be referred to in lifecycle hooks, such as the "
                    + "client accept SQL query.",
            since = "2015.12.17",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Miscellaneous)
    private String serverLogicalName;

    /**
     * Starts false, so the web interface stays off unless it is enabled. uiPort matters only while
     * this is on.
     */
    @Config(configKey = "wrench.ui.enabled", label = "wrench.ui.enabled",
            help = "Enable or disable the web user interface of Wrench",
            since = "2016.01.01",
            widgetType = WidgetType.CHECKBOX,
            group = ConfigGroups.Miscellaneous)
    private boolean uiEnabled = false;

    /**
     * Starts at 4567. The setter stores any int as given, without checking the port range.
     */
    @Config(configKey = "wrench.ui.port", label = "wrench.ui.port",
            help = "The TCP port of the Wrench UI",
            since = "2016.01.01",
            widgetType = WidgetType.NUMERIC,
            group = ConfigGroups.Miscellaneous)
    private int uiPort = 4567;

    /**
     * RTMP players that fail authorization are redirected here. wrench.auth.failed.video.http.url
     * plays the same role for HTTP players, and both fields start null.
     */
    @Config(configKey = "wrench.auth.failed.video.rtmp.url", label = "wrench.auth.failed.video.rtmp.url",
            help = "The URL of the video where the RTMP players are redirected to if authorization fails",
            since = "2016.10.11",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Miscellaneous)
    private String authorizationFailedVideoRtmp;

    @Config(configKey = "wrench.auth.failed.video.http.url", label = "wrench.auth.failed.video.http.url",
            help = "The URL of the video where the HTTP based players are redirected to if authorization fails",
            since = "2016.10.11",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Miscellaneous)
    private String authorizationFailedVideoHttp;

    /**
     * Holds a header name, such as X-Forwarded-For, that is matched without regard to case. It
     * names where the client address is taken from when the server sits behind a proxy, and it
     * starts null.
     */
    @Config(configKey = "wrench.ip.override.http.header", label = "wrench.ip.override.http.header",
            help = "The case insensitive name of the HTTP header which Wrench can assume to contain the IP address if "
                   + "the server is behind a proxy, e.g. X-Forwarded-For",
            since = "2016.10.12",
            widgetType = WidgetType.TEXTBOX,
            group = ConfigGroups.Miscellaneous)
    private String ipOverrideHttpHeader;

    /**
     * Returns the stored driver text as it is, including an empty value, which the help text
     * defines as no-database mode.
     */
    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getJdbcUser() {
        return jdbcUser;
    }

    public void setJdbcUser(String jdbcUser) {
        this.jdbcUser = jdbcUser;
    }

    public String getJdbcPass() {
        return jdbcPass;
    }

    public void setJdbcPass(String jdbcPass) {
        this.jdbcPass = jdbcPass;
    }

    public String getEncoderToken() {
        return encoderToken;
    }

    public void setEncoderToken(String encoderToken) {
        this.encoderToken = encoderToken;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it alter this
     * configuration directly.
     */
    public List getBypassIp() {
        return bypassIp;
    }

    /**
     * Keeps the caller's list reference. null is accepted, and after it getConfigValue returns
     * null for wrench.bypass.ip instead of empty text.
     */
    public void setBypassIp(List bypassIp) {
        this.bypassIp = bypassIp;
    }

    public String getTokenParameter() {
        return tokenParameter;
    }

    public void setTokenParameter(String tokenParameter) {
        this.tokenParameter = tokenParameter;
    }

    public String getOnConnectAuthSql() {
        return onConnectAuthSql;
    }

    public void setOnConnectAuthSql(String onConnectAuthSql) {
        this.onConnectAuthSql = onConnectAuthSql;
    }

    public String getOnDisconnectLogTimeSql() {
        return onDisconnectLogTimeSql;
    }

    public void setOnDisconnectLogTimeSql(String onDisconnectLogTimeSql) {
        this.onDisconnectLogTimeSql = onDisconnectLogTimeSql;
    }

    public String getOnDuplicateCheckDropSql() {
        return onDuplicateCheckDropSql;
    }

    public void setOnDuplicateCheckDropSql(String onDuplicateCheckDropSql) {
        this.onDuplicateCheckDropSql = onDuplicateCheckDropSql;
    }

    public String getStreamWhitelist() {
        return streamWhitelist;
    }

    public void setStreamWhitelist(String streamWhitelist) {
        this.streamWhitelist = streamWhitelist;
    }

    public String getStreamBlacklist() {
        return streamBlacklist;
    }

    public void setStreamBlacklist(String streamBlacklist) {
        this.streamBlacklist = streamBlacklist;
    }

    public String getOnClientAcceptSql() {
        return onClientAcceptSql;
    }

    public void setOnClientAcceptSql(String onClientAcceptSql) {
        this.onClientAcceptSql = onClientAcceptSql;
    }

    public String getOnPublishAuthSql() {
        return onPublishAuthSql;
    }

    public void setOnPublishAuthSql(String onPublishAuthSql) {
        this.onPublishAuthSql = onPublishAuthSql;
    }

    public boolean isIpCheckEnabled() {
        return ipCheckEnabled;
    }

    public void setIpCheckEnabled(boolean ipCheckEnabled) {
        this.ipCheckEnabled = ipCheckEnabled;
    }

    public int getExpiryPeriodInSec() {
        return expiryPeriodInSec;
    }

    public void setExpiryPeriodInSec(int expiryPeriodInSec) {
        this.expiryPeriodInSec = expiryPeriodInSec;
    }

    public boolean isConcurrencyCheck() {
        return concurrencyCheck;
    }

    public void setConcurrencyCheck(boolean concurrencyCheck) {
        this.concurrencyCheck = concurrencyCheck;
    }

    public boolean isDropOtherDuplicate() {
        return dropOtherDuplicate;
    }

    public void setDropOtherDuplicate(boolean dropOtherDuplicate) {
        this.dropOtherDuplicate = dropOtherDuplicate;
    }

    public int getAllowedConcurrencyLimit() {
        return allowedConcurrencyLimit;
    }

    public void setAllowedConcurrencyLimit(int allowedConcurrencyLimit) {
        this.allowedConcurrencyLimit = allowedConcurrencyLimit;
    }

    public boolean isSwitchablePublicMode() {
        return switchablePublicMode;
    }

    public void setSwitchablePublicMode(boolean switchablePublicMode) {
        this.switchablePublicMode = switchablePublicMode;
    }

    public String getUserAgentWhitelist() {
        return userAgentWhitelist;
    }

    public void setUserAgentWhitelist(String userAgentWhitelist) {
        this.userAgentWhitelist = userAgentWhitelist;
    }

    public String getUserAgentBlacklist() {
        return userAgentBlacklist;
    }

    public void setUserAgentBlacklist(String userAgentBlacklist) {
        this.userAgentBlacklist = userAgentBlacklist;
    }

    public String getHttpReferrerWhitelist() {
        return httpReferrerWhitelist;
    }

    public void setHttpReferrerWhitelist(String httpReferrerWhitelist) {
        this.httpReferrerWhitelist = httpReferrerWhitelist;
    }

    public String getHttpReferrerBlacklist() {
        return httpReferrerBlacklist;
    }

    public void setHttpReferrerBlacklist(String httpReferrerBlacklist) {
        this.httpReferrerBlacklist = httpReferrerBlacklist;
    }

    public String getHttpPublishUrl() {
        return httpPublishUrl;
    }

    public void setHttpPublishUrl(String httpPublishUrl) {
        this.httpPublishUrl = httpPublishUrl;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isEnableRtpCheck() {
        return enableRtpCheck;
    }

    public void setEnableRtpCheck(boolean enableRtpCheck) {
        this.enableRtpCheck = enableRtpCheck;
    }

    public boolean isEnableHttpStreamerRequestCheck() {
        return enableHttpStreamerRequestCheck;
    }

    public void setEnableHttpStreamerRequestCheck(boolean enableHttpStreamerRequestCheck) {
        this.enableHttpStreamerRequestCheck = enableHttpStreamerRequestCheck;
    }

    public String getOnConnectAuthWebservice() {
        return onConnectAuthWebservice;
    }

    public void setOnConnectAuthWebservice(String onConnectAuthWebservice) {
        this.onConnectAuthWebservice = onConnectAuthWebservice;
    }

    public boolean isOnConnectAuthDefaultResult() {
        return onConnectAuthDefaultResult;
    }

    public void setOnConnectAuthDefaultResult(boolean onConnectAuthDefaultResult) {
        this.onConnectAuthDefaultResult = onConnectAuthDefaultResult;
    }

    public int getTicketCount() {
        return ticketCount;
    }

    public void setTicketCount(int ticketCount) {
        this.ticketCount = ticketCount;
    }

    public int getTicketTimeout() {
        return ticketTimeout;
    }

    public void setTicketTimeout(int ticketTimeout) {
        this.ticketTimeout = ticketTimeout;
    }

    /**
     * The resolver setters come before their getters, and each one assigns only its own field, so
     * setting the URL leaves the query as it is, and the reverse.
     */
    public void setTokenInvalidateQuery(String tokenInvalidateQuery) {
        this.tokenInvalidateQuery = tokenInvalidateQuery;
    }

    public void setTokenResolverQuery(String tokenResolverQuery) {
        this.tokenResolverQuery = tokenResolverQuery;
    }

    public void setTokenResolverUrl(String tokenResolverUrl) {
        this.tokenResolverUrl = tokenResolverUrl;
    }

    public String getTokenResolverQuery() {
        return tokenResolverQuery;
    }

    public String getTokenResolverUrl() {
        return tokenResolverUrl;
    }

    public String getTokenInvalidateQuery() {
        return tokenInvalidateQuery;
    }

    /**
     * Returns the field, so a fresh instance gives 0 here, not the annotated 5.
     */
    public int getPpvGracePeriod() {
        return ppvGracePeriod;
    }

    public void setPpvGracePeriod(int ppvGracePeriod) {
        this.ppvGracePeriod = ppvGracePeriod;
    }

    public String getPpvInsertSql() {
        return ppvInsertSql;
    }

    public void setPpvInsertSql(String ppvInsertSql) {
        this.ppvInsertSql = ppvInsertSql;
    }

    public String getPpvUpdateSql() {
        return ppvUpdateSql;
    }

    public void setPpvUpdateSql(String ppvUpdateSql) {
        this.ppvUpdateSql = ppvUpdateSql;
    }

    public int getMonitorPeriodSec() {
        return monitorPeriodSec;
    }

    public void setMonitorPeriodSec(int monitorPeriodSec) {
        this.monitorPeriodSec = monitorPeriodSec;
    }

    public String getPpmUpdateSql() {
        return ppmUpdateSql;
    }

    public void setPpmUpdateSql(String ppmUpdateSql) {
        this.ppmUpdateSql = ppmUpdateSql;
    }

    public String getPpmInsertSql() {
        return ppmInsertSql;
    }

    public void setPpmInsertSql(String ppmInsertSql) {
        this.ppmInsertSql = ppmInsertSql;
    }

    public String getPpmDisconnectQuery() {
        return ppmDisconnectQuery;
    }

    public void setPpmDisconnectQuery(String ppmDisconnectQuery) {
        this.ppmDisconnectQuery = ppmDisconnectQuery;
    }

    public String getDuplicateCheckQuery() {
        return duplicateCheckQuery;
    }

    public void setDuplicateCheckQuery(String duplicateCheckQuery) {
        this.duplicateCheckQuery = duplicateCheckQuery;
    }

    /**
     * Unannotated, so this getter and its setter are the only way to read or change the
     * application name.
     */
    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationInstance() {
        return applicationInstance;
    }

    public void setApplicationInstance(String applicationInstance) {
        this.applicationInstance = applicationInstance;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setPpmUpdatePublish(boolean ppmUpdatePublish) {
        this.ppmUpdatePublish = ppmUpdatePublish;
    }

    public boolean isPpmUpdatePublish() {
        return ppmUpdatePublish;
    }

    public void setPublishEncoderFlagCheck(boolean publishEncoderFlagCheck) {
        this.publishEncoderFlagCheck = publishEncoderFlagCheck;
    }

    public boolean isPublishEncoderFlagCheck() {
        return publishEncoderFlagCheck;
    }

    public boolean isForceSecureTransport() {
        return forceSecureTransport;
    }

    public void setForceSecureTransport(boolean forceSecureTransport) {
        this.forceSecureTransport = forceSecureTransport;
    }

    /**
     * Returns the raw stored text without lowercasing or validation, unlike getPublicCheckMode.
     */
    public String getCheckModeStr() {
        return checkModeStr;
    }

    public void setCheckModeStr(String checkModeStr) {
        this.checkModeStr = checkModeStr;
    }

    public String getPublicModeCheckFile() {
        return publicModeCheckFile;
    }

    public void setPublicModeCheckFile(String publicModeCheckFile) {
        this.publicModeCheckFile = publicModeCheckFile;
    }

    public String getPublicModeCheckSql() {
        return publicModeCheckSql;
    }

    public void setPublicModeCheckSql(String publicModeCheckSql) {
        this.publicModeCheckSql = publicModeCheckSql;
    }

    public int getPublicModeCheckPeriod() {
        return publicModeCheckPeriod;
    }

    public void setPublicModeCheckPeriod(int publicModeCheckPeriod) {
        this.publicModeCheckPeriod = publicModeCheckPeriod;
    }

    /**
     * The stored string is lowercased for CheckMode.valueOf, so "FILE" and "file" both give file.
     * A null string throws NullPointerException, and a name with no matching constant throws
     * IllegalArgumentException. checkModeStr starts null, so this call throws until a value has
     * been set.
     */
    public CheckMode getPublicCheckMode() {
        return CheckMode.valueOf(checkModeStr.toLowerCase());
    }

    /**
     * Lowercases before storing, so Username and USERNAME both store username. A null mode throws
     * NullPointerException before the assignment, so the previous value stays in place.
     */
    public void setConcurrencyCheckMode(String mode) {
        this.concurrencyCheckMode = mode.toLowerCase();
    }

    /**
     * Passes the stored text to valueOf unchanged, so it depends on the setter's lowercasing or on
     * the initial username. Text that names no constant exactly throws IllegalArgumentException.
     */
    public ConcurrencyCheckMode getConcurrencyCheckMode() {
        return ConcurrencyCheckMode.valueOf(concurrencyCheckMode);
    }

    public void setPublishDisconnects(boolean publishDisconnects) {
        this.publishDisconnects = publishDisconnects;
    }

    public boolean isPublishDisconnects() {
        return publishDisconnects;
    }

    public boolean isBypassIpAllowedToPublish() {
        return bypassIpAllowedToPublish;
    }

    public void setBypassIpAllowedToPublish(boolean bypassIpAllowedToPublish) {
        this.bypassIpAllowedToPublish = bypassIpAllowedToPublish;
    }

    public boolean isBypassIpAllowedToPlay() {
        return bypassIpAllowedToPlay;
    }

    public void setBypassIpAllowedToPlay(boolean bypassIpAllowedToPlay) {
        this.bypassIpAllowedToPlay = bypassIpAllowedToPlay;
    }

    public void setServerLogicalName(String serverLogicalName) {
        this.serverLogicalName = serverLogicalName;
    }

    public String getServerLogicalName() {
        return serverLogicalName;
    }

    public int getUiPort() {
        return uiPort;
    }

    public void setUiPort(int uiPort) {
        this.uiPort = uiPort;
    }

    public boolean isUiEnabled() {
        return uiEnabled;
    }

    public void setUiEnabled(boolean uiEnabled) {
        this.uiEnabled = uiEnabled;
    }

    public String getAuthorizationFailedVideoHttp() {
        return authorizationFailedVideoHttp;
    }

    public String getAuthorizationFailedVideoRtmp() {
        return authorizationFailedVideoRtmp;
    }

    public void setAuthorizationFailedVideoHttp(String authorizationFailedVideoHttp) {
        this.authorizationFailedVideoHttp = authorizationFailedVideoHttp;
    }

    public void setAuthorizationFailedVideoRtmp(String authorizationFailedVideoRtmp) {
        this.authorizationFailedVideoRtmp = authorizationFailedVideoRtmp;
    }

    public String getIpOverrideHttpHeader() {
        return ipOverrideHttpHeader;
    }

    public void setIpOverrideHttpHeader(String ipOverrideHttpHeader) {
        this.ipOverrideHttpHeader = ipOverrideHttpHeader;
    }

    /**
     * Finds the field whose first Config annotation has this configKey and returns its current
     * value as text. It returns null for an unknown key and for a field holding null. A List is
     * joined with commas, and anything else goes through String.valueOf, so an int 3 gives 3 and a
     * boolean gives true or false. The first matching field ends the search.
     */
    public String getConfigValue(String key) {
        // getDeclaredFields returns only fields declared in this class, in no guaranteed order.
        // Order does not affect the result here because the first field with an equal key returns.
        Field[] fields = Configuration.class.getDeclaredFields();
        for (Field field : fields) {
            Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);
            // A field with no Config annotation yields an empty array and is skipped. Only the
            // first annotation's key is compared, with case-sensitive equals, so wrench.DB.url
            // matches nothing.
            if (annotations != null && annotations.length>0 && annotations[0].configKey().equals(key)) {
                try {
                    // Reading the private field by reflection needs no setAccessible, because the
                    // calling code belongs to the same class that declares the field.
                    Object value = field.get(this);
                    // A null value returns null at once, rather than the text null that
                    // String.valueOf would give.
                    if (value == null) {
                        return null;
                    }
                    // Only a List value is joined specially, and bypassIp is the one List field.
                    if (value instanceof List) {
                        StringBuilder builder = new StringBuilder();
                        for (Object object : (List) value) {
                            // A comma goes before every element except the first, so elements a, b
                            // and c give a,b,c, and an empty list gives empty text.
                            if (builder.length()>0) {
                                builder.append(",");
                            }
                            // String.valueOf turns a null element into the text null instead of
                            // throwing.
                            builder.append(String.valueOf(object));
                        }

                        return builder.toString();
                    } else {
                        return String.valueOf(value);
                    }
                } catch (IllegalArgumentException e) {
                    // Either exception only prints its stack trace. The loop then moves on to
                    // later fields, and with no other match the method returns null, the same
                    // result as for an unknown key.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no annotated field has this key, or when reading the matching field failed.
        return null;
    }

    /**
     * Collects the configKey of every Config-annotated field into a new LinkedList, one entry per
     * field, which leaves out applicationName and applicationInstance. The order follows
     * getDeclaredFields and is not guaranteed to match declaration order.
     */
    public List getConfigKeys() {
        List list = new LinkedList();
        Field[] fields = Configuration.class.getDeclaredFields();
        for (Field field : fields) {
            Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);
            if (annotations != null && annotations.length>0) {
                // Only the first annotation's key is added, so each field contributes at most one
                // key.
                list.add(annotations[0].configKey());
            }
        }

        // A fresh list is built on every call, so changing it does not touch this configuration.
        return list;
    }

    /**
     * Reads the default declared in the annotation and never looks at the field, so it reports the
     * same default however the setting has been changed. It returns null for an unknown key and
     * for an empty or whitespace-only default; for example, wrench.duplicate.limit gives 1 and
     * wrench.db.user gives null.
     */
    public String getDefaultValueAsString(String key) {
        Field[] fields = Configuration.class.getDeclaredFields();
        for (Field field : fields) {
            Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);
            if (annotations != null && annotations.length>0) {
                Config annotation = annotations[0];
                // Uses case-sensitive equals, as getConfigValue does. The first field whose key
                // matches decides the result, even when that result is null.
                if (annotation.configKey().equals(key)) {
                    // trim().length()==0 treats whitespace-only defaults as blank too, so this
                    // method never returns empty text.
                    if (annotation.defaultValue()==null || annotation.defaultValue().trim().length()==0) {
                        return null;
                    }
                    // Non-blank defaults come back untrimmed, exactly as written, such as 60 for
                    // wrench.monitor.period or username for wrench.duplicate.check.mode.
                    return annotation.defaultValue();
                }
            }
        }

        // No annotated field carries this key.
        return null;
    }
}
