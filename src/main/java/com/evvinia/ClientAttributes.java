package com.evvinia;

import com.evvinia.domain.Connection;
import com.evvinia.domain.StreamUser;
import com.wowza.wms.application.WMSProperties;

/**
 * Per-connection state kept in the connection's property map. The object under key "u" must be a
 * StreamUser, or the casts throw ClassCastException.
 */
public class ClientAttributes {

	/**
	 * The only accessor that accepts a null property map. Returns "anonymous" when there is no map
	 * or no user.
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
		
		return ((StreamUser) obj).getUsername();
	}
	
	/**
	 * This and the accessors below throw NullPointerException when getProperties() returns null.
	 */
	public static boolean isEncoder(Connection c) {
		Object obj = c.getProperties().getProperty("u");
		if (obj == null) {
			return false;
		}
		
		return ((StreamUser) obj).isEncoder();
	}	
	
	public static boolean isFlagged(Connection c) {
		return c.getProperties().getPropertyBoolean("n", false);
	}
	
	public static void setFlagged(Connection c, boolean data) {
		c.getProperties().setProperty("n", data);
	}
	
	/**
	 * Defaults to "" when unset.
	 */
	public static String getStoredString(Connection c) {
		return c.getProperties().getPropertyStr("s", "");
	}
	
	public static void setStoredString(Connection c, String data) {
		c.getProperties().setProperty("s", data);
	}
	
	/**
	 * Defaults to 0 when unset.
	 */
	public static long getStoredTime(Connection c) {
		return c.getProperties().getPropertyLong("t", 0);
	}
	
	
	public static void touchTime(Connection c) {
		c.getProperties().setProperty("t", System.currentTimeMillis());
	}
	
	public static void markExempt(Connection c) {
		c.getProperties().setProperty("k", true);
	}
	
	public static boolean isExempt(Connection c) {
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

	public static void markBlocked(Connection c) {
		c.getProperties().setProperty("b", true);
	}

	public static boolean isBlocked(Connection c) {
		return c.getProperties().getPropertyBoolean("b", false);
	}

	/**
	 * Stores false instead of removing the key, which isVerified() reads the same way as unset.
	 */
	public static void clearVerified(Connection c) {
		c.getProperties().setProperty("v", false);
	}

	/**
	 * Returns 0 when no user is stored.
	 */
	public static int getBitrateLimit(Connection c) {
		Object obj = c.getProperties().getProperty("u");
		if (obj == null) {
			return 0;
		}
		
		return ((StreamUser) obj).getBitrateLimit();
	}
	
}
