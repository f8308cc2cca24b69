package com.evvinia.wrench.ui;

/**
 * A setting sent from the web UI that cannot be taken; the UI answers it with HTTP 400.
 */
public class ConfigValidationException extends RuntimeException {

	public ConfigValidationException(String message) {
		super(message);
	}
}
