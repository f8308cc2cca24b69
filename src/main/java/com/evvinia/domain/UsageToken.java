package com.evvinia.domain;

/**
 * A keyed value that can be consumed a limited number of times within a time-to-live. Equality and
 * hash code use only the key, so two tokens with the same key are equal in sets and maps whatever
 * their value or remaining count.
 */
public class UsageToken {
	
	private int remaining;
	private String key;
	private long createdAt;
	private int ttlSeconds;
	private String value;
	
	public UsageToken(String key, String value, int consumersCount, int ttlSeconds) {
		super();
		this.key = key;
		this.remaining = consumersCount;
		this.ttlSeconds = ttlSeconds;
		this.createdAt = System.currentTimeMillis();
		this.value = value;
	}
	
	public long consume() {
		// Decrements first and returns the new count, so a token with 1 remaining returns 0 and
		// then isValid is false; nothing stops the count from going negative.
		return --remaining;
	}

	public boolean isValid() {
		// Example: with ttlSeconds 60, the token stays valid for under 60000 ms after creation, as
		// long as remaining is still above 0.
		return remaining > 0 && System.currentTimeMillis() - createdAt < ttlSeconds*1000;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UsageToken other = (UsageToken) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	public long getRemaining() {
		return remaining;
	}

	public String getValue() {
		return value;
	}
	
	
}
