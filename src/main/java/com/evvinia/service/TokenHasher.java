/*
 * Contract for turning a raw stream token into its hashed string form.
 */
package com.evvinia.service;

import com.evvinia.common.NotObfuscated;

/**
 * Hashes stream tokens.
 */
public interface TokenHasher extends NotObfuscated {

	String hash(String token);
	
}
