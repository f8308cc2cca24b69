package com.evvinia.service;

/**
 * Returns the same token for hash().
 */
public class PlainTextTokenHasher implements TokenHasher {

	@Override
	public String hash(String token) {
		// There is no hashing, so resolvers receive the raw token (null included) as the hash.
		return token;
	}

}
