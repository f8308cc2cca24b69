package com.evvinia.wrench.publish;

/**
 * The request posted to the token resolver webservice: {"applicationName", "applicationInstance", "token"}.
 */
public class TokenResolveRequest {

	private final String applicationName;
	private final String applicationInstance;
	private final String token;

	public TokenResolveRequest(String applicationName, String applicationInstance, String token) {
		this.applicationName = applicationName;
		this.applicationInstance = applicationInstance;
		this.token = token;
	}
}
