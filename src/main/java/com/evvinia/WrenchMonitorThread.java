/*
 * Runs as a background loop for one application instance and, once per configured period, checks
 * every RTMP client, HTTP streaming session and RTP session through a common Connection wrapper.
 * For each connection that carries a user name and is not marked killed, it starts an asynchronous
 * re-authorization when the ttl property has expired and drops the connection when the measured
 * rate is over its bitrate limit. It then runs the configured PPV and PPM SQL, which updates first
 * and inserts when no row changed, and drops the connection when the disconnect query returns no
 * rows. Per-user PPM entries are gathered into one event that is published after the pass, and the
 * users touched are logged in groups. The loop polls every 100 ms and ends only after requestStop
 * has been called.
 */
package com.evvinia;

import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.Connection;
import com.evvinia.domain.HttpConnection;
import com.evvinia.domain.RtpConnection;
import com.evvinia.wrench.WebserviceAuthorizer;
import com.evvinia.wrench.publish.DisconnectEvent;
import com.evvinia.wrench.publish.EventPublisher;
import com.evvinia.wrench.publish.PpmUpdateEvent;
import com.evvinia.wrench.publish.PpmUserEntry;
import com.evvinia.wrench.publish.StreamEvent;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.MDC;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

public class WrenchMonitorThread extends VHostWorkerThread {

	private final IApplicationInstance appInstance;
	private WMSLogger logger;
	/**
	 * The flag is volatile so that a requestStop call from another thread is seen by the loop. It
	 * is checked only after each 100 ms sleep, so a pass that is already running finishes first.
	 */
	private volatile boolean stopRequested;
	/**
	 * Holds the start time of the last pass. It begins at 0, so the first loop iteration always
	 * runs a pass.
	 */
	private long lastRunMillis;
	private final NamedParameterJdbcTemplate jdbcTemplate;
	private Configuration configuration;
	private EventPublisher publisher;
	private WebserviceAuthorizer authorizer;

	/**
	 * Re-authorization calls run on this pool so that a slow web service does not hold up the
	 * monitor pass; the pool creates threads as they are needed.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	public WrenchMonitorThread(IApplicationInstance appInstance, WMSLogger logger, NamedParameterJdbcTemplate jdbcTemplate, Configuration configuration, EventPublisher publisher, WebserviceAuthorizer authorizer) {
		super(appInstance.getVHost());
		this.appInstance = appInstance;
		this.logger = logger;
		this.configuration = configuration;
		this.publisher = publisher;
		this.jdbcTemplate = jdbcTemplate;
		this.authorizer = authorizer;
	}

	public void requestStop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		logInfo("Wrench Monitor thread started with period time: " + configuration.getMonitorPeriodSec());
		// Put logging context
		MDC.put("applicationName", appInstance.getApplication().getName());
		MDC.put("applicationInstanceName", appInstance.getName());
		while (true) {
			long startJobTime = System.currentTimeMillis();
			try {
				// Passes are timed from start to start. With a period of 60, a pass runs once the
				// current time is more than 60000 ms after the previous start, and lastRunMillis
				// is set in finally, so a pass that fails also waits a full period.
				if (startJobTime > (lastRunMillis + (1000 * configuration.getMonitorPeriodSec()))) {
					try {
						List<Connection> connections = new ArrayList<>();
						
						for (IClient client : orEmpty(appInstance.getClients())) {
							connections.add(new ClientConnection(client));
						}
						// The per-protocol counts come from the list size after each group is
						// added. For example, 5 clients, then 8 entries, then 10 entries gives
						// rtmp 5, http 3 and rtp 2.
						final int rtmpCount = connections.size();
						
						for (IHTTPStreamerSession x : orEmpty(appInstance.getHTTPStreamerSessions())) {
							connections.add(new HttpConnection(x, configuration.getIpOverrideHttpHeader()));
						}
						final int httpCount = connections.size() - rtmpCount;
						
						for (RTPSession x : orEmpty(appInstance.getRTPSessions())) {
							connections.add(new RtpConnection(x));
						}
						final int rtpCount = connections.size() - rtmpCount - httpCount;
						
						logVerbose(String.format("Performing monitor activity over %d connected clients (rtmp: %d, http: %d, rtp: %d)",
								connections.size(), rtmpCount, httpCount, rtpCount));

						List<String> ppmUpdateSuccesses = new LinkedList<>();
						List<String> ppmInsertSuccesses = new LinkedList<>();
						List<String> ppvUpdateSuccesses = new LinkedList<>();
						List<String> ppvInsertSuccesses = new LinkedList<>();

						PpmUpdateEvent ppmUpdateEvent = null;
						for (Connection mediaConnection : connections) {
							// An unverified connection is only logged; it still goes through the
							// checks below.
							if (!ClientAttributes.isVerified(mediaConnection)) {
								logVerbose("Found unverified client with id " + mediaConnection.getId());
							}
							String username = ClientAttributes.getUserName(mediaConnection);
							if (StringUtils.isEmpty(username)) {
								logVerbose("Skipping lingering connection with no username attached (client id: " + mediaConnection.getId() + ")");
								continue;
							}
							if ("bypassuser".equals(username)) {
								logVerbose("Skipping user that came via bypass ip");
								continue;
							}
							if (ClientAttributes.isKilled(mediaConnection)) {
								logVerbose("Skipping killed session of " + mediaConnection);
								continue;
							}

							// ttl is read as an absolute time in milliseconds, and 0 means no
							// expiry. Re-authorization starts once the current time is within one
							// second of ttl or past it, e.g. ttl = now + 500 already qualifies.
							final long ttl = mediaConnection.getProperties().getPropertyLong("ttl", 0);
							if (ttl - 1000 < System.currentTimeMillis() && ttl > 0) {
								logVerbose("User " + username + " with id " + mediaConnection.getId() + " needs to go through the webservice authorization again because the TTL has expired.");
								// The task runs on the executor without being awaited, so the
								// bitrate check and SQL below still run for this connection in the
								// same pass.
								executor.execute(() -> {
									if (authorizer.onConnectWebserviceAuthorization(
											username,
											mediaConnection.getStreamName(),
											ClientAttributes.getToken(mediaConnection),
											mediaConnection.getIp(),
											StreamEvent.AuthorizationRepeated,
											ClientAttributes.getSession(mediaConnection),
											mediaConnection)) {
										logVerbose("User " + username + " successfully passed repeated authorization");
									} else {
										logInfo("User " + username + " did not pass repeated authorization and is going to be dropped");
										// Marking the connection killed makes later passes skip it
										// before it is dropped.
										ClientAttributes.markKilled(mediaConnection);

										mediaConnection.disconnect();
										mediaConnection.shutdown();
									}
								});
							}

							int bitrateLimit = ClientAttributes.getBitrateLimit(mediaConnection);
							
							if (bitrateLimit > 0) {
								double currentBitrate = mediaConnection.getIoCounter().getMessagesInBytesRate();
								// The byte rate is multiplied by 8 and compared with a limit in
								// bits per second. For example, a limit of 2000000 and a rate of
								// 300000 bytes gives 2400000, which drops the connection and
								// publishes a LimitExceed disconnect event.
								if (currentBitrate * 8 > bitrateLimit) {
									logInfo("Bandwidth limit exceeded for user " + username + ". Limit is set to " + bitrateLimit + "bps but detected " + (int)currentBitrate * 8 + "bps");

									ClientAttributes.markKilled(mediaConnection);

									mediaConnection.reject();
									mediaConnection.disconnect();
									mediaConnection.shutdown();

									publisher.publish(new DisconnectEvent(appInstance.getApplication().getName(), appInstance.getName(), username, null, null, ClientAttributes.getSession(mediaConnection), StreamEvent.LimitExceed));
								}
								logVerbose("Current measured bitrate for " + username + " is " + currentBitrate * 8 + " and the limit is " + bitrateLimit);
							}

							// SQL parameters
							Map<String, Object> parameters = new HashMap<>();
							parameters.put("username", username);
							parameters.put("hashedtoken", ClientAttributes.getHashedToken(mediaConnection));
							parameters.put("application", appInstance.getApplication().getName());
							parameters.put("elapsedtime", mediaConnection.getElapsedTime().getTimeSeconds());
							parameters.put("session", ClientAttributes.getSession(mediaConnection));
							parameters.put("stream", mediaConnection.getStreamName());
							for (int i = 0; i < mediaConnection.getPlayStreamCount(); i++) {
								String streamParameterName = "stream" + i;
								IMediaStream stream = (IMediaStream) mediaConnection.getPlayStreams().get(i);
								parameters.put(streamParameterName, stream.getName());
							}
							if(mediaConnection.getPlayStreamCount() == 0){
								parameters.put("stream0", mediaConnection.getStreamName());
							}
							
							// PPV update
							if (configuration.getPpvUpdateSql().length() > 0 &&
									ClientAttributes.isPpvPending(mediaConnection) &&
									startJobTime - ClientAttributes.getAcceptTime(mediaConnection) > configuration.getPpvGracePeriod() * 1000L)
							{
								// Names are added before their query runs. An exception from any
								// query leaves the loop, so the remaining connections are skipped
								// until the next pass.
								ppvUpdateSuccesses.add(username);
								if (jdbcTemplate.update(configuration.getPpvUpdateSql(), parameters) == 0 && configuration.getPpvInsertSql().length() > 0) {
									jdbcTemplate.update(configuration.getPpvInsertSql(), parameters);
									ppvInsertSuccesses.add(username);
								}
								ClientAttributes.setPpvPending(mediaConnection, false);
							}

							// PPM update
							if (configuration.getPpmUpdateSql().length() > 0) {

								ppmUpdateSuccesses.add(username);
								if (jdbcTemplate.update(configuration.getPpmUpdateSql(), parameters) == 0  && configuration.getPpmInsertSql().length() > 0) {
									jdbcTemplate.update(configuration.getPpmInsertSql(), parameters);
									ppmInsertSuccesses.add(username);
								}
							}

							// drop based on provided SQL query
							if (!StringUtils.isEmpty(configuration.getPpmDisconnectQuery())) {
								List<Map<String, Object>> queryResult = jdbcTemplate.queryForList(configuration.getPpmDisconnectQuery(), parameters);
								// An empty result from the disconnect query means the user is no
								// longer allowed, so the connection is marked killed and closed.
								// Later passes skip it through the isKilled check.
								if (queryResult.isEmpty()) {
									logInfo("Shutting down " + ClientAttributes.getUserName(mediaConnection) + " because disconnect query did not return at least one row");
									ClientAttributes.markKilled(mediaConnection);
									mediaConnection.reject();
									mediaConnection.disconnect();
									mediaConnection.shutdown();
								}
							}

							if (configuration.isPpmUpdatePublish()) {
								// The event is created on the first entry of the pass, using the
								// application names from the configuration rather than the ones
								// from the instance.
								if (ppmUpdateEvent == null) {
									ppmUpdateEvent = new PpmUpdateEvent(configuration.getApplicationName(), configuration.getApplicationInstance());
								}
								PpmUserEntry ppmUserEntry = new PpmUserEntry(ClientAttributes.getUserName(mediaConnection), mediaConnection.getElapsedTime().getTimeSeconds(), ClientAttributes.getSession(mediaConnection));
								ppmUpdateEvent.addEntry(ppmUserEntry);
							}
						}

						logVerbose("Wrench Monitor finished successfully in " + (System.currentTimeMillis() - startJobTime) + "ms");
						if (configuration.isPpmUpdatePublish()) {
							// One event covers all users of the pass and is published after the
							// loop.
							publisher.publish(ppmUpdateEvent);
							ppmUpdateEvent = null;
						}

						// log grouped ppm updates as single entries
						if (!ppmUpdateSuccesses.isEmpty()) {
							logVerbose("PPM update query executed for users: " + ppmUpdateSuccesses);
						}
						if (!ppmInsertSuccesses.isEmpty()) {
							logVerbose("PPM insert query executed for users: " + ppmInsertSuccesses);
						}

						// log grouped ppv updates as single entries
						if (!ppvUpdateSuccesses.isEmpty()) {
							logVerbose("PPV update query executed for users: " + ppvUpdateSuccesses);
						}
						if (!ppvInsertSuccesses.isEmpty()) {
							logVerbose("PPV insert query executed for users: " + ppvInsertSuccesses);
						}
					} catch (Exception e) {
						logError("Wrench Monitor finished with error in " + (System.currentTimeMillis() - startJobTime) + "ms. Error message is: " + e.getMessage(), e);
					} finally {
						lastRunMillis = startJobTime;
					}
				}
				try {
					// The 100 ms sleep sets how often the period and stop flag are checked. An
					// interrupt is ignored, so only requestStop ends the loop.
					sleep(100);
				} catch (InterruptedException e) {
					// Ignore
				}

				if (stopRequested) {
					return;
				}
			} catch (Exception e) {
				// This outer catch keeps the thread looping after an unexpected error outside the
				// pass itself.
				logError("Error in Wrench Monitor activity thread: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * A null collection from the application instance is treated as empty, so the loops above need
	 * no null checks.
	 */
	private <T> List<T> orEmpty(List<T> input) {
		if (input == null) {
			return Collections.emptyList();
		}
		return input;
	}

	private void logInfo(String input) {
		logger.info(input);
	}

	private void logError(String message, Throwable e) {
		logger.error(message, e);
	}

	/**
	 * Verbose messages are written at info level, and only while the configuration has verbose
	 * turned on.
	 */
	private void logVerbose(String input) {
		if (configuration.isVerbose()) {
			logInfo(input);
		}
	}
}
