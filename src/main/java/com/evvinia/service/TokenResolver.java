package com.evvinia.service;

import com.evvinia.common.NotObfuscated;
import com.evvinia.domain.StreamUser;

/**
 * Resolves a token to a stream user.
 */
public interface TokenResolver extends NotObfuscated {

	/**
	 * Callers treat a null result as a token that did not resolve to a user.
	 */
	StreamUser resolveToken(String hash, String token, String ip);
	
}
