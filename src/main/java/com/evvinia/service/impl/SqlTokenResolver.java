/*
 * Resolves a hashed token to a StreamUser by running the configured resolver query with the hash
 * bound as :hashedtoken. Exactly one result row with a username column is required. Zero rows,
 * several rows or a missing username column each return null. The optional ip, timestamp, encoder
 * and bitratelimit columns are normalized from whichever JDBC types they arrive as. Once a user is
 * built, a non-empty invalidate query is run with :hashedtoken, :username and :ip bound.
 */
package com.evvinia.service.impl;

import com.evvinia.domain.Configuration;
import com.evvinia.domain.StreamUser;
import com.evvinia.service.TokenResolver;
import com.wowza.wms.logging.WMSLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Resolves a token hash using an SQL query and an optional token invalidating SQL.
 * <p>
 * Although the token resolver query should be read-only, the token invalidate query should allow
 * database updates or deletes.  
 */
public class SqlTokenResolver implements TokenResolver {

	private final NamedParameterJdbcTemplate jdbcTemplate;
	private WMSLogger logger;
	private final Configuration config;

	public SqlTokenResolver(NamedParameterJdbcTemplate jdbcTemplate, Configuration configuration, WMSLogger logger) {
		this.jdbcTemplate = jdbcTemplate;
		this.logger = logger;
		this.config = configuration;
	}

	@Override
	public StreamUser resolveToken(String hash, String token, String ip) {
		
		// A null hash returns null before the database is touched.
		if (hash == null)
			return null;

		if(isInfoEnabled())
			logInfo("Attempting to resolve hashed token " + hash);
		
		// The same map is reused for the invalidate query, which also gets username and ip added
		// further down.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("hashedtoken", hash);
		
		// queryForList yields one map per row; an empty list means no row matched the hash.
		List<Map<String, Object>> m = jdbcTemplate.queryForList(config.getTokenResolverQuery(), params);
		if (m.isEmpty()) {
			if(isInfoEnabled())
				logInfo("No results came back from token resolver query, could not authenticate user");
			return null;
		}
		// Ambiguous matches are refused rather than picking the first row.
		if (m.size() > 1) {
			if(isWarnEnabled())
				logWarn("More than one, actually " + m.size() + " rows were returned by the token resolver query, so can't determine the user.");
			return null;
		}

		if (!m.get(0)
				.containsKey("username")) {
			if(isErrorEnabled())
				logError("The SQL query returned no 'username' column. Please return the 'username' and optionally 'ip' and 'timestamp' columns from your query.");
			return null;
		}

		String username = String.valueOf(m.get(0)
				.get("username"));
		
		params.put("username", username);
		// This ip is the caller's connection IP, not the reported one, and only the invalidate
		// query sees it.
		params.put("ip", ip);

		String reportedIp = String.valueOf(m.get(0)
				.get("ip"));

		Object reportedTimestamp = m.get(0)
				.get("timestamp");
		
		Object encoderFlag = m.get(0)
				.get("encoder");
		
		// The encoder column may arrive as a String such as "true" (any case) or as a Boolean; a
		// null value or any other type leaves it false.
		boolean encoder = false;
		if(encoderFlag != null) {
			if(encoderFlag instanceof String)
				encoder = Boolean.valueOf((String) encoderFlag);
			if(encoderFlag instanceof Boolean)
				encoder = (Boolean) encoderFlag;
		}

		// Normalizes the timestamp to epoch seconds as a Long. A Date is divided down from
		// milliseconds, e.g. 1500000000000 ms becomes 1500000000. A Number is narrowed with
		// longValue, and a String is parsed.
		if (reportedTimestamp != null) {
			if (reportedTimestamp instanceof Date)
				reportedTimestamp = ((Date) reportedTimestamp).getTime() / 1000L;
			if (reportedTimestamp instanceof Number)
				reportedTimestamp = ((Number) reportedTimestamp).longValue();
			if (reportedTimestamp instanceof String)
				reportedTimestamp = Long.parseLong(String.valueOf(reportedTimestamp));
		}

		StreamUser streamUser = new StreamUser(username, reportedIp, (Long) reportedTimestamp, hash, token, encoder);
		
		/**
		 * Bitrate limit is optional
		 */
		Object bitrateLimit = m.get(0).get("bitratelimit");
		// Only an Integer value is applied; other numeric types such as Long or BigDecimal are
		// ignored.
		if(bitrateLimit != null && bitrateLimit instanceof Integer)
			streamUser.setBitrateLimit((Integer) bitrateLimit);
		
		if(isInfoEnabled())
			logInfo("Resolved hashed token " + hash + " to " + streamUser.toString());

		// Invalidation runs only after a successful resolution, and only when a non-empty
		// invalidate query is configured.
		if (config.getTokenInvalidateQuery() != null && config.getTokenInvalidateQuery().length() > 0) {
			if(isInfoEnabled())
				logInfo("Invalidating hashed token " + hash);
			// The update receives hashedtoken, username and ip as named parameters.
			jdbcTemplate.update(config.getTokenInvalidateQuery(), params);
		}

		return streamUser;
	}

	private boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	private void logDebug(String message) {
		logger.debug(message);
	}

	/**
	 * The level checks let callers skip building log strings when that level is off.
	 */
	private boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	private void logInfo(String message) {
		logger.info(message);
	}

	private boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	private void logWarn(String message) {
		logger.warn(message);
	}

	private boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	private void logError(String message) {
		logger.error(message);
	}

}
