package com.evvinia.wrench.ui;

/**
 * The dashboard summary: which application instance this is, the module's version and the Java version.
 */
public class SummaryResponse {

	private final String applicationName;
	private final String applicationInstanceName;
	private final String version;
	private final String javaVersion;

	public SummaryResponse(String applicationName, String applicationInstanceName, String version, String javaVersion) {
		this.applicationName = applicationName;
		this.applicationInstanceName = applicationInstanceName;
		this.version = version;
		this.javaVersion = javaVersion;
	}
}
