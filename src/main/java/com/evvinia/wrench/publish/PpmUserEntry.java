package com.evvinia.wrench.publish;

/**
 * One user's playing time in a PpmUpdate: {"username", "duration" in seconds, "session"}.
 */
public class PpmUserEntry {

	private final String username;
	private final double duration;
	private final String session;

	public PpmUserEntry(String username, double duration, String session) {
		this.username = username;
		this.duration = duration;
		this.session = session;
	}
}
