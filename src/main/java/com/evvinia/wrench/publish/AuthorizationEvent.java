/*
 * Carries one connect authorization request as a plain value. Its final fields have no getters, so
 * only a serializer that reads fields, such as the Gson that EventPublisher uses, can see them.
 */
package com.evvinia.wrench.publish;

/**
 * The request posted to the connect authorization webservice. event is null when a client connects.
 */
public class AuthorizationEvent {

	private final String applicationName;
	private final String applicationInstance;
	private final String streamName;
	private final String userName;
	private final String token;
	private final String ip;
	private final StreamEvent event;
	private final String clientId;

	/**
	 * Stores every argument as given, nulls included; nothing is checked.
	 */
	public AuthorizationEvent(String applicationName, String applicationInstance, String streamName, String userName,
			String token, String ip, StreamEvent event, String clientId) {
		this.applicationName = applicationName;
		this.applicationInstance = applicationInstance;
		this.streamName = streamName;
		this.userName = userName;
		this.token = token;
		this.ip = ip;
		this.event = event;
		this.clientId = clientId;
	}
}
