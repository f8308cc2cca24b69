/*
 * Listens to media stream events and forwards pause, play, publish, stop, unpublish and raw-pause
 * events to an optional EventPublisher. Each event is tagged with the application name, instance,
 * stream name and the user name from the connection. onPublish also authorizes streams that have
 * no RTMP client. It parses a token from the RTP query string, resolves it through the
 * StreamTokenHandler and checks the user against the configured publish SQL. On any failure it
 * rejects and shuts down the RTP session. With a null publisher, events are not published but RTP
 * authorization still runs.
 */
package com.evvinia.wrench;

import com.evvinia.ClientAttributes;
import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.Connection;
import com.evvinia.domain.HttpConnection;
import com.evvinia.domain.StreamUser;
import com.evvinia.wrench.publish.EventPublisher;
import com.evvinia.wrench.publish.PublicationEvent;
import com.evvinia.wrench.publish.StreamEvent;
import com.wowza.wms.amf.AMFPacket;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.rtp.model.RTPStream;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class StreamActionNotifier implements IMediaStreamActionNotify2 {

	private final WMSLogger logger;
	private final StreamTokenHandler tokenHandler;
	private final NamedParameterJdbcTemplate jdbcTemplate;
	/**
	 * Optional; every publish call is guarded by a null check, so passing null disables event
	 * publishing.
	 */
	private final EventPublisher publisher;
	private final String applicationName;
	private final String applicationInstance;
	/**
	 * Supplies the publish authorization SQL, the verbose and encoder-check flags, and the header
	 * name used to override HTTP client IPs.
	 */
	private final Configuration config;

	public StreamActionNotifier(WMSLogger logger, Configuration config, StreamTokenHandler tokenHandler, NamedParameterJdbcTemplate jdbcTemplate,
			EventPublisher publisher, String applicationName, String applicationInstance) {
		this.logger = logger;
		this.config = config;
		this.tokenHandler = tokenHandler;
		this.jdbcTemplate = jdbcTemplate;
		this.publisher = publisher;
		this.applicationName = applicationName;
		this.applicationInstance = applicationInstance;
	}

	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location) {
		if (publisher != null) {
			// The user name is read from the connection's attributes; a stream with neither an
			// RTMP client nor an HTTP session reports "unknown".
			String userName = resolveClientName(stream);
			// Pause uses the stream's own name because the callback passes no stream name.
			publisher.publish(new PublicationEvent(applicationName, applicationInstance, stream.getName(), StreamEvent.Pause, userName));
		}
	}

	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
		if (publisher != null) {
			String userName = resolveClientName(stream);
			publisher.publish(new PublicationEvent(applicationName, applicationInstance, streamName, StreamEvent.Play, userName));
		}
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
		IClient client = stream.getClient();
		// With an RTMP client, the user name is only read from the connection and the event
		// published; no authorization happens in this branch.
		if (client != null) { // publish via RTMP
			String userName = ClientAttributes.getUserName(new ClientConnection(client));
			if (publisher != null)
				publisher.publish(new PublicationEvent(applicationName, applicationInstance, streamName, StreamEvent.Publish, userName));
			logInfo("Publishing RTMP stream " + streamName + ", username = " + userName);
		} else {
			logInfo("Publishing RTP stream " + streamName);
			// publishing via RTP is authorized here, using the token parsed from the RTP stream's query string
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null) {
				// An empty publish authorization SQL skips every RTP check, so the stream
				// publishes without a token; a null RTPStream is likewise left alone.
				if(config.getOnPublishAuthSql().length() > 0) {
					if(config.isVerbose())
						logInfo("getRTPStream().getStreamQueryStr = " + rtpStream.getStreamQueryStr());
					// allowed starts true and only ever flips to false. The encoder-flag check can
					// fail it before the token is examined, but token resolution and the SQL still
					// run.
					boolean allowed = true;
					
					/**
					 * Encoder flag checking is not supported for RTP publishing, so publishing
					 * is forbidden if encoder flag checking is enabled in the configuration.
					 */
					if(config.isPublishEncoderFlagCheck()) {
						logger.warn("Publish encoder flag checking is not supported for RTP publishing (yet), preventing publishing for now");
						allowed = false;
					}
					
					String token = tokenHandler.parseTokenFromQuery(rtpStream.getStreamQueryStr());
					if (token != null) {
						// The hash is computed from the raw token, and the RTP session's IP is
						// passed to the resolver.
						StreamUser user = tokenHandler.resolveToken(tokenHandler.hash(token), token, rtpStream.getStreamSessionIp());
						if (user != null) {
							if (isInfoEnabled())
								logInfo("User " + user.getUsername() + " is trying to publish stream " + streamName + ", performing checks");
							
							// The publish SQL gets the resolved username and the stream name as
							// named parameters; one or more returned rows count as authorization.
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("username", user.getUsername());
							params.put("stream", streamName);
							
							try {
								List<Map<String, Object>> rowList = jdbcTemplate.queryForList(config.getOnPublishAuthSql(), params);
								if (rowList.size() > 0) {
									if (isInfoEnabled())
										logInfo(rowList.size() +" rows returned from publish authorization SQL query, authorization passed");
								} else {
									if (isInfoEnabled())
										logInfo(rowList.size() +" rows returned from publish authorization SQL query, authorization failed");
									allowed = false;
								}
							} catch (IncorrectResultSizeDataAccessException e) {
								if (isInfoEnabled())
									logInfo("Zero rows returned from publish authorizatin SQL query, authorization failed");
								logger.error(e);
								allowed = false;
							}

							if(allowed) {
								if (isInfoEnabled())
									logInfo("User " + user.getUsername() + " is allowed to publish " + streamName);
								if (publisher != null)
									publisher.publish(new PublicationEvent(applicationName, applicationInstance, streamName, StreamEvent.Publish, user.getUsername()));
							} else {
								if (isInfoEnabled())
									logInfo("User " + user.getUsername() + " is not allowed to publish, disconnecting");
								// Every failure path makes the same two calls in order: reject the
								// session, then shut it down.
								rtpStream.getSession().rejectSession();
								rtpStream.getSession().shutdown();
							}
						} else {
							// For an unresolvable token, the hash is recomputed for the log line
							// before the session is rejected.
							logInfo("Could not resolve hashed token " + tokenHandler.hash(token) + ", disconnecting");
							rtpStream.getSession().rejectSession();
							rtpStream.getSession().shutdown();
						}
					} else {
						// A query string with no token means publishing is refused outright.
						logInfo("Token is missing, publishing is forbidden, disconnecting");
						rtpStream.getSession().rejectSession();
						rtpStream.getSession().shutdown();
					}
				}
			}
		}
	}

	@Override
	public void onSeek(IMediaStream stream, double location) {

	}

	@Override
	public void onStop(IMediaStream stream) {
		if (publisher != null) {
			String userName = resolveClientName(stream);
			publisher.publish(new PublicationEvent(applicationName, applicationInstance, stream.getName(), StreamEvent.Stop, userName));
		}
	}

	/**
	 * An RTP stream with no client and no HTTP session is reported as "unknown" here, even though
	 * onPublish resolved its user.
	 */
	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
		if (publisher != null) {
			String userName = resolveClientName(stream);
			publisher.publish(new PublicationEvent(applicationName, applicationInstance, streamName, StreamEvent.Unpublish, userName));
		}
	}

	@Override
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket) {

	}

	/**
	 * Same as onPause, but for the raw callback, published as StreamEvent.PauseRaw.
	 */
	@Override
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location) {
		if (publisher != null) {
			String userName = resolveClientName(stream);
			publisher.publish(new PublicationEvent(applicationName, applicationInstance, stream.getName(), StreamEvent.PauseRaw, userName));
		}
	}

	private void logInfo(String message) {
		logger.info(message);
	}

	private boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	/**
	 * Chooses a Connection wrapper by transport: the RTMP client first, then the HTTP streamer
	 * session built with the configured IP-override header name. If neither exists, it returns
	 * "unknown" without reading any attributes.
	 */
	private String resolveClientName(IMediaStream stream) {
		IClient client = stream.getClient();
		Connection connection = null;
		if (client != null) { // RTMP
			connection = new ClientConnection(client);
		} else if (stream.getHTTPStreamerSession() != null) { // HTTP
			connection = new HttpConnection(stream.getHTTPStreamerSession(), config.getIpOverrideHttpHeader());
		} else { // UDP/RTP
			logInfo("No HTTP streamer session found in media stream");
			return "unknown";
		}
		return ClientAttributes.getUserName(connection);
	}

}
