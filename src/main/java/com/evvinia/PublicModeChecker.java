/*
 * Background thread that decides, once per configured period, whether one application instance is
 * in public mode, using file existence, a SQL query or a constant. The constructor checks the
 * configured mode. An unrecognised mode forces public mode and sets the stop flag, so run()
 * executes its loop body once and then exits. Each check stores its result in publicModeByApp,
 * which isPublicMode reads. On a switch from public to non-public mode, the thread wraps the
 * instance's RTMP, HTTP and RTP connections. It then rejects and shuts down every one that
 * ClientAttributes reports as neither an encoder nor verified.
 */
package com.evvinia;

import com.evvinia.domain.CheckMode;
import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.Connection;
import com.evvinia.domain.HttpConnection;
import com.evvinia.domain.RtpConnection;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.vhost.VHostWorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

public class PublicModeChecker extends VHostWorkerThread {

	private IApplicationInstance appInstance;
	
	private WMSLogger logger;
	
	/**
	 * Volatile, so a stop requested from another thread is seen by the loop in run().
	 */
	private volatile boolean stopRequested;
	
	/**
	 * Starts at 0, so the first pass in run() performs a check immediately.
	 */
	private long lastCheckTime;
	
	private NamedParameterJdbcTemplate jdbcTemplate;
	
	private final Configuration configuration;
	
	/**
	 * Only this checker's own appInstance is ever used as a key. The constructor seeds the entry,
	 * so a first check that finds public mode logs the secured-to-public transition.
	 */
	private Map<IApplicationInstance, Boolean> publicModeByApp = new HashMap<>();
	
	
	
	public PublicModeChecker(IApplicationInstance appInstance, WMSLogger logger, NamedParameterJdbcTemplate jdbcTemplate, Configuration configuration) {
		super(appInstance.getVHost());
		
		this.appInstance = appInstance;
		this.configuration = configuration;
		this.logger = logger;
		this.jdbcTemplate = jdbcTemplate;
		
		final String checkModeStr = configuration.getCheckModeStr();
		// Seeded so that isPublicMode, which unboxes the value, has one before the first check
		// completes.
		this.publicModeByApp.put(appInstance, false);
		
		if ("file".equalsIgnoreCase(checkModeStr)) {
			if (StringUtils.isEmpty(configuration.getPublicModeCheckFile())) {
				logError("No valid filename specified in `wrench.switchable.public.check.file` property");
			}
		} else if ("sql".equalsIgnoreCase(checkModeStr)){
			if (StringUtils.isEmpty(configuration.getPublicModeCheckSql())) {
				logError("No valid SQL query specified in `wrench.switchable.public.check.sql` property");
			}
		} else {
			logError("No check mode specified in `wrench.switchable.public.check.mode`. Assuming constant public mode.");
			this.publicModeByApp.put(appInstance, true);
			
			// Because run() is a do-while loop, it still executes one iteration before it reads
			// this flag.
			stopRequested = true;
		}
	}

	public void requestStop() {
		stopRequested = true;
	}
	
	@Override
	public void run() {
		
		logInfo("Wrench public mode checker thread started with period time: " + configuration.getPublicModeCheckPeriod() + " in " + appInstance.getApplication().getName());
		
		do {
			try {
				
				long now = System.currentTimeMillis();
				
				// Example: with a period of 30, a check runs once more than 30000 ms have passed
				// since the last one; the 500 ms sleep bounds how late it can start.
				if (now > lastCheckTime + configuration.getPublicModeCheckPeriod() * 1000) {
					lastCheckTime = now;
					
					logInfo("Performing public mode checking using mode: " + configuration.getPublicCheckMode());

					// old mode
					boolean isInPublicMode = publicModeByApp.get(appInstance);
					
					// lastCheckTime is already updated, so if this check throws, the next attempt
					// waits a full period and the stored mode stays unchanged.
					boolean isPublic = checkPublicMode();
					publicModeByApp.put(appInstance, isPublic);
					
					
					// Clients are dropped only on the public-to-secured transition; connections
					// accepted while the mode stays secured are left alone.
					if (isInPublicMode && !isPublic) {
						// new mode is NON public, we need to drop all clients that are
						// neither encoders nor verified
						logInfo("Switching from public mode to secured mode, dropping all unverified clients");
						
						List<Connection> connections = new ArrayList<Connection>();
						
						// emptyIfNull turns a null list for a connection kind into an empty loop.
						for (IClient client : (List<IClient>) emptyIfNull(appInstance.getClients())) {
							connections.add(new ClientConnection(client));
						}
						
						for (IHTTPStreamerSession s : (List<IHTTPStreamerSession>) emptyIfNull(appInstance.getHTTPStreamerSessions())) {
							// The configured header name lets HttpConnection.getIp take the client
							// address from a request header.
							connections.add(new HttpConnection(s, configuration.getIpOverrideHttpHeader()));
						}
						
						for (RTPSession s : (List<RTPSession>) emptyIfNull(appInstance.getRTPSessions())) {
							connections.add(new RtpConnection(s));
						}
						
						LinkedList<String> droppedIds = new LinkedList<>();
																
						// A connection that fails here is logged, and the others are still dropped.
						for (Connection c : connections) {
							try {
								// A connection with no stored user counts as a non-encoder, so it
								// is kept only if it was marked verified.
								if (!ClientAttributes.isEncoder(c) && !ClientAttributes.isVerified(c)) {
									droppedIds.add(c.getId());
									// Each dropped connection is both rejected and shut down, in
									// that order.
									c.reject();
									c.shutdown();
								}
							} catch (Exception e) {
								logger.error(e);
							}
						}
						
						if (isInfoLogging()) {
							logInfo("Dropped total " + droppedIds.size());
						}
						// The id list is formatted into the message only when debug logging is
						// enabled.
						if (isDebugLogging()) {
							logDebug("Dropped clients with id: " + droppedIds);
						}
					}
					
					if (!isInPublicMode && isPublic) {
						if (isInfoLogging()) {
							logInfo("Going from secured mode to public mode");
						}
					}
	
				}
				
				try {
					// This sleep sets the polling granularity, so checks start within about half a
					// second after their period has elapsed.
					sleep(500);
				} catch (InterruptedException e) {
					// interruption is ignored, the stop flag ends the loop
				}
			} catch (Exception e) {
				// A failure anywhere in one pass, including a failing SQL check, is logged and the
				// loop continues.
				logger.error(e);
			}
		} while (!stopRequested);
	}

	/**
	 * Returns the result of the last completed check, or the constructor's seed value if no check
	 * has completed yet.
	 */
	boolean isPublicMode() {
		return publicModeByApp.get(appInstance);
	}

	private boolean checkPublicMode() {
		
		if (configuration.getPublicCheckMode() == CheckMode.file) {
			
			// The mode is public exactly while the configured file exists; the file's content is
			// not read.
			return new File(configuration.getPublicModeCheckFile()).exists();
			
		} else if (this.configuration.getPublicCheckMode() == CheckMode.sql) {
			
			// The configured SQL can reference the named parameters :application, :appinstance and
			// :vhost.
			Map<String, String> params = new HashMap<>();
			params.put("application", appInstance.getApplication().getName());
			params.put("appinstance", appInstance.getName());
			params.put("vhost", appInstance.getVHost().getName());
			
			// Any returned row means public mode; the row contents are ignored.
			return !jdbcTemplate.queryForList(
					configuration.getPublicModeCheckSql(), params).isEmpty();
			
		} else if (configuration.getPublicCheckMode() == CheckMode.constant) {
			return true;
		} else {
			// Reached when getPublicCheckMode returns none of the three constants, for example
			// null; run() catches and logs the exception.
			throw new IllegalStateException();
		}
	}
	
	@SuppressWarnings("unchecked")
	private List emptyIfNull(List clients) {
		if (clients == null) {
			return Collections.emptyList();
		}
		
		return clients;
	}


	private boolean isInfoLogging() {
		return logger.isInfoEnabled();
	}

	private boolean isDebugLogging() {
		return logger.isDebugEnabled();
	}

	private void logInfo(String message) {
		logger.info(message);
	}
	
	private void logDebug(String message) {
		logger.debug(message);
	}
	
	private void logError(String message) {
		logger.error(message);
	}

}
