/*
 * Collects the playing times of one pass. The constructor fixes the application names, addEntry
 * appends one user at a time, and the whole object is serialized afterwards.
 */
package com.evvinia.wrench.publish;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The playing times of one monitor pass: {"users": [...], "event": "PpmUpdate", "timestamp":
 * "yyyy-MM-dd HH:mm:ss.SSS", "applicationName", "applicationInstance"}.
 */
public class PpmUpdateEvent {

	private final List<PpmUserEntry> users = new ArrayList<PpmUserEntry>();
	private final StreamEvent event = StreamEvent.PpmUpdate;
	/**
	 * Set once, when the object is built, in the JVM's default time zone; adding entries or
	 * sending the event does not change it.
	 */
	private final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	private final String applicationName;
	private final String applicationInstance;

	public PpmUpdateEvent(String applicationName, String applicationInstance) {
		this.applicationName = applicationName;
		this.applicationInstance = applicationInstance;
	}

	public void addEntry(PpmUserEntry entry) {
		users.add(entry);
	}
}
