/*
 * Holds one stream event in five final fields with no getters; Gson-style serialization names each
 * JSON key after its field, so renaming a field changes the posted key.
 */
package com.evvinia.wrench.publish;

/**
 * A stream event, posted as {"stream", "user", "event", "applicationName", "applicationInstance"}.
 */
public class PublicationEvent {

	private final String stream;
	private final String user;
	private final StreamEvent event;
	private final String applicationName;
	private final String applicationInstance;

	public PublicationEvent(String applicationName, String applicationInstance, String stream, StreamEvent event, String user) {
		this.applicationName = applicationName;
		this.applicationInstance = applicationInstance;
		this.stream = stream;
		this.event = event;
		this.user = user;
	}
}
