/*
 * Holds one disconnect notice in final fields with no getters, so its content leaves only through
 * field-reading serialization such as Gson. Both constructors end in the seven-argument one, and
 * the six-argument one fills in StreamEvent.Disconnect.
 */
package com.evvinia.wrench.publish;

/**
 * A client that left or was dropped. The event is Disconnect unless a reason is given.
 */
public class DisconnectEvent {

	private final String applicationName;
	private final String applicationInstance;
	private final String userName;
	private final String ip;
	private final String streamName;
	private final String clientId;
	private final StreamEvent event;

	public DisconnectEvent(String applicationName, String applicationInstance, String userName, String ip, String streamName, String clientId) {
		// Delegating keeps the fields assigned in one place; a caller that needs another event,
		// such as LimitExceed, uses the seven-argument form.
		this(applicationName, applicationInstance, userName, ip, streamName, clientId, StreamEvent.Disconnect);
	}

	public DisconnectEvent(String applicationName, String applicationInstance, String userName, String ip, String streamName,
			String clientId, StreamEvent event) {
		this.applicationName = applicationName;
		this.applicationInstance = applicationInstance;
		this.userName = userName;
		this.ip = ip;
		this.streamName = streamName;
		this.clientId = clientId;
		this.event = event;
	}
}
