/*
 * Declares the two concurrency check modes, username and token.
 */
package com.evvinia.domain;

import com.evvinia.common.NotObfuscated;

public enum ConcurrencyCheckMode implements NotObfuscated{

	username,
	token,
}
