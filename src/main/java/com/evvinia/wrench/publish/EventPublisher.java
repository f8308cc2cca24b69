package com.evvinia.wrench.publish;

import com.evvinia.domain.Configuration;
import com.google.gson.Gson;
import com.wowza.wms.logging.WMSLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import us.monoid.web.Content;
import us.monoid.web.Resty;

/**
 * POSTs events as JSON to wrench.publish.http.url, one after the other on a background thread, so the
 * caller never waits for the webservice. With no URL set, or no event, nothing is sent.
 */
public class EventPublisher {

	private final WMSLogger logger;
	private final Configuration config;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Wrench event publisher");
		thread.setDaemon(true);
		return thread;
	});

	public EventPublisher(WMSLogger logger, Configuration config) {
		this.logger = logger;
		this.config = config;
	}

	public void publish(Object event) {
		final String url = config.getHttpPublishUrl();
		if (event == null || url == null || url.isEmpty())
			return;
		final String message = new Gson().toJson(event);
		executor.execute(() -> {
			try {
				int status = new Resty().text(url, new Content("application/json; charset=utf-8", message.getBytes("UTF-8"))).http().getResponseCode();
				if (config.isVerbose())
					logger.info("Event " + message + " POSTed to " + url + ", received HTTP " + status);
			} catch (Exception e) {
				logger.error("Error sending event " + message + " to " + url + ": " + e.getMessage());
			}
		});
	}
}
