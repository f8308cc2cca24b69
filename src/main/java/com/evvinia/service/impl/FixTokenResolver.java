package com.evvinia.service.impl;

import com.evvinia.domain.StreamUser;
import com.evvinia.service.TokenResolver;

/**
 * IMPORTANT: only use in an environment where it is guaranteed that any incoming stream
 * is allowed to be published/played!
 * 
 * Creates an anonymous user without resolving the token.
 * 
 */
public class FixTokenResolver implements TokenResolver {

	@Override
	public StreamUser resolveToken(String hash, String token, String ip) {
		// Every token, even null, resolves to "anonymous" at the caller's IP, with no timestamp
		// and encoder false.
		return new StreamUser("anonymous", ip, null, hash, token, false);
	}

}
