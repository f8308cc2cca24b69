/*
 * Parses a token from a query string, hashes it, and resolves the hash to a user.
 */
package com.evvinia.wrench;

import com.evvinia.domain.StreamUser;

public interface StreamTokenHandler {

	String parseTokenFromQuery(String query);

	String hash(String token);

	StreamUser resolveToken(String hashedToken, String token, String ip);

}
