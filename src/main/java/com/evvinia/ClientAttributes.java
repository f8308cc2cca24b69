/*
 * Stores and reads per-connection state in the WMSProperties of any Connection, under one-letter
 * keys: "u" holds a StreamUser, and the others hold boolean flags, a session string and an accept
 * time. The getters that read the user cast the "u" entry to StreamUser and return a default
 * ("anonymous", false, "" or 0) when it is absent. Each setter pairs with the getter on the same
 * key, so markVerified and clearVerified both write the flag that isVerified reads.
 */
package com.evvinia;

import com.evvinia.domain.Connection;
import com.evvinia.domain.StreamUser;
import com.wowza.wms.application.WMSProperties;

public class ClientAttributes {

	/**
	 * Unlike the other accessors, this one also checks for a null properties object; both a
	 * missing properties object and a missing user yield "anonymous".
	 */
	public static String getUserName(Connection c) {
		WMSProperties properties = c.getProperties();
		if (properties == null) {
			return "anonymous";
		}
		
		Object obj = properties.getProperty("u");
		if (obj == null) {
			return "anonymous";
		}
		
		// The cast assumes the value stored under "u" is a StreamUser; any other type throws
		// ClassCastException.
		return ((StreamUser) obj).getUsername();
	}
	
	public static boolean isEncoder(Connection c) {
		Object obj = c.getProperties().getProperty("u");
		if (obj == null) {
			return false;
		}
		
		return ((StreamUser) obj).isEncoder();
	}	
	
	public static boolean isPpvPending(Connection c) {
		// Returns false when the flag was never set.
		return c.getProperties().getPropertyBoolean("n", false);
	}
	
	public static void setPpvPending(Connection c, boolean pending) {
		c.getProperties().setProperty("n", pending);
	}
	
	public static String getSession(Connection c) {
		return c.getProperties().getPropertyStr("s", "");
	}
	
	public static void setSession(Connection c, String session) {
		c.getProperties().setProperty("s", session);
	}
	
	/**
	 * 0 means markAcceptTime was never called for this connection.
	 */
	public static long getAcceptTime(Connection c) {
		return c.getProperties().getPropertyLong("t", 0);
	}
	
	
	public static void markAcceptTime(Connection c) {
		// Stores wall-clock milliseconds, so the value can be compared directly with
		// System.currentTimeMillis().
		c.getProperties().setProperty("t", System.currentTimeMillis());
	}
	
	public static void markKilled(Connection c) {
		c.getProperties().setProperty("k", true);
	}
	
	public static boolean isKilled(Connection c) {
		return c.getProperties().getPropertyBoolean("k", false);
	}

	public static void markVerified(Connection c) {
		c.getProperties().setProperty("v", true);
	}
	
	public static boolean isVerified(Connection c) {
		return c.getProperties().getPropertyBoolean("v", false);
	}

	public static String getHashedToken(Connection c) {
		Object obj = c.getProperties().getProperty("u");
		if (obj == null) {
			return "";
		}
		
		return ((StreamUser) obj).getHashedToken();
	}

	public static String getToken(Connection c) {
		Object obj = c.getProperties().getProperty("u");
		if (obj == null) {
			return "";
		}
		
		return ((StreamUser) obj).getToken();
	}

	public static void markBypassed(Connection c) {
		c.getProperties().setProperty("b", true);
	}

	public static boolean isBypassed(Connection c) {
		return c.getProperties().getPropertyBoolean("b", false);
	}

	/**
	 * Writes false rather than removing the key; isVerified returns false in both cases.
	 */
	public static void clearVerified(Connection c) {
		c.getProperties().setProperty("v", false);
	}

	/**
	 * Returns 0 when no user is stored, and also when setBitrateLimit was never called on the
	 * stored user.
	 */
	public static int getBitrateLimit(Connection c) {
		Object obj = c.getProperties().getProperty("u");
		if (obj == null) {
			return 0;
		}
		
		return ((StreamUser) obj).getBitrateLimit();
	}
	
}
