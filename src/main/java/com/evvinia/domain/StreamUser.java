package com.evvinia.domain;

/**
 * Holds one user's identity and token data. Username, IP, token timestamp, hashed token and raw
 * token are fixed at construction, together with an encoder flag and a bitrate limit.
 * ClientAttributes stores one of these per connection and reads the username, encoder flag, tokens
 * and bitrate limit from it. The limit is 0 until setBitrateLimit is called.
 */
public class StreamUser {
	
	private final String username;
	private final String ip;
	private final Long tokenTimestamp;
	private final String hashedToken;
	private final String token;
	private boolean encoderFlag;
	private int bitrateLimit;

	
	public StreamUser(String username, String ip, Long tokenTimestamp, String hashedToken, String token, boolean encoder) {
		super();
		this.username = username;
		this.ip = ip;
		this.tokenTimestamp = tokenTimestamp;
		this.hashedToken = hashedToken;
		this.token = token;
		this.encoderFlag = encoder;
	}
	
	public String getIp() {
		return ip;
	}

	public String getUsername() {
		return username;
	}

	public Long getTokenTimestamp() {
		return tokenTimestamp;
	}

	public String getHashedToken() {
		return hashedToken;
	}
	
	public boolean isEncoder() {
		return encoderFlag;
	}

	@Override
	public String toString() {
		// The hashed token is included in this text, and the raw token is left out.
		return "User [username=" + username + ", ip=" + ip + ", tokenGenerationTimestamp=" + tokenTimestamp + ", hashedToken=" + hashedToken + ", encoder = " + encoderFlag + ", bitrateLimit = " + bitrateLimit + "]";
	}

	public void setBitrateLimit(int bitrateLimit) {
		this.bitrateLimit = bitrateLimit;
	}

	public int getBitrateLimit() {
		return bitrateLimit;
	}

	public String getToken() {
		return token;
	}
}
