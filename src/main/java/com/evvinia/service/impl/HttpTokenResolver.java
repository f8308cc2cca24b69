/*
 * Resolves a hashed stream token to a StreamUser by POSTing a JSON request to the configured
 * resolver URL and reading the JSON reply. The request carries the application name, the instance
 * and the raw token. Only an HTTP 200 reply yields a user. The optional ip, timestamp, encoder and
 * bitrateLimit fields are each read in their own try block, so a failure on one leaves only that
 * value at its default. Any other status, an I/O error or a parse error is logged and returns
 * null.
 */
package com.evvinia.service.impl;

import com.google.gson.Gson;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.StreamUser;
import com.evvinia.service.TokenResolver;
import com.evvinia.wrench.publish.TokenResolveRequest;
import com.wowza.wms.logging.WMSLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import us.monoid.web.Content;
import us.monoid.web.JSONResource;
import us.monoid.web.Resty;

/**
 * Resolves a token hash using a webservice over HTTP.
 */
public class HttpTokenResolver implements TokenResolver {

	private final WMSLogger logger;
	private final Configuration config;

	public HttpTokenResolver(WMSLogger logger, Configuration config) {
		this.logger = logger;
		this.config = config;
	}

	@Override
	public StreamUser resolveToken(String hash, String token, String ip) {
		// A null hash returns null before any request is built or sent.
		if (hash == null)
			return null;

		logInfo("Attempting to resolve hashed token " + hash + " using webservice");

		// The request sends the raw token, not the hash; the hash is used only in log lines and is
		// stored on the returned user.
		TokenResolveRequest requestPojo = new TokenResolveRequest(config.getApplicationName(),
				config.getApplicationInstance(), token);

		String message = new Gson().toJson(requestPojo);

		try {
			Resty r = new Resty();
			// The JSON is encoded explicitly as UTF-8 bytes so the body matches the declared
			// charset.
			Content content = new Content("application/json; charset=utf-8", message.getBytes("UTF-8"));

			// Passing a Content body makes Resty send a POST, and the reply is parsed as JSON.
			JSONResource resourceResponse = r.json(config.getTokenResolverUrl(), content);
			if (resourceResponse.status(HttpURLConnection.HTTP_OK)) {
				logVerbose("Message " + message + " successfully POSTed to token resolver webservice, received HTTP 200");

				String username = String.valueOf(resourceResponse.get("username"));

				String reportedIp = null;
				try {
					// ip is optional; a failed read is reported as an error only when IP checking
					// is enabled.
					reportedIp = String.valueOf(resourceResponse.get("ip"));
				} catch (Exception e) {
					if (config.isIpCheckEnabled()) {
						logError("Could not read 'ip' from response, but IP checking is enabled");
					}
				}

				Long timestamp = null;
				try {
					// timestamp must be a JSON number, e.g. 1700000000 becomes the Long
					// 1700000000. A failure is only logged when an expiry period greater than 0
					// seconds is configured.
					timestamp = ((Number) resourceResponse.get("timestamp")).longValue();
				} catch (Exception e) {
					if (config.getExpiryPeriodInSec() > 0) {
						logError("Could not retrieve token generation timestamp ('timestamp') from response");
					}
				}
				
				boolean reportedEncoder = false;
				try {
					// A missing or non-boolean value fails the cast or the unboxing, and the flag
					// stays false.
					reportedEncoder = (Boolean) resourceResponse.get("encoder");
				} catch (Exception e) {
					logVerbose("Could not retrieve 'encoder' boolean flag from response");
				}
				
				StreamUser streamUser = new StreamUser(username, reportedIp, timestamp, hash, token, reportedEncoder);
				
				/**
				 * Bitrate limit configured per user is optional
				 */
				try {
					// Only an Integer value is accepted; any failure is ignored and no limit is
					// set.
					streamUser.setBitrateLimit((Integer) resourceResponse.get("bitrateLimit"));
				} catch (Exception e) {}

				logInfo("Resolved hashed token " + hash + " to " + streamUser.toString());
				return streamUser;
			} else {
				// For a non-200 status the actual code is logged, and the method falls through to
				// return null.
				logError("Message "
						+ message
						+ " successfully POSTed to authorization webservice, but received HTTP "
						+ resourceResponse.http()
								.getResponseCode());
			}
		} catch (IOException e) {
			logError("Error sending HTTP POST message " + message + ". Assuming " + config.isOnConnectAuthDefaultResult()
					+ " response. Error: " + e.getMessage());
		} catch (Exception e) {
			// Any other exception raised while building or reading the response also ends in a
			// null result.
			logError("Error parsing JSON response: " + e.getMessage());
		}

		return null;
	}

	/**
	 * A plain integer string is taken as milliseconds from now, e.g. "60000" gives the current
	 * time plus 60 s. Any other string is parsed with the pattern yyyy-MM-dd hh:mm:ss. Blank or
	 * unparseable input returns null.
	 */
	private Date parseExpiry(String expiry) {
		if (expiry == null || expiry.trim()
				.length() == 0)
			return null;
		try {
			long expiryMillis = Long.parseLong(expiry);
			return new Date(System.currentTimeMillis() + expiryMillis);
		} catch (NumberFormatException ey) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			try {
				return sdf.parse(expiry);
			} catch (ParseException e) {
				logError("Could not parse expiry date '" + expiry
						+ "'. Expected format is: " + sdf.toPattern());
				return null;
			}
		}
	}

	/**
	 * Emits the message at info level only when the configuration enables verbose output.
	 */
	private void logVerbose(String message) {
		if (config.isVerbose())
			logInfo(message);
	}

	private void logInfo(String message) {
		logger.info(message);
	}

	private void logError(String message) {
		logger.error(message);
	}

	private void logWarn(String message) {
		logger.warn(message);
	}

}
