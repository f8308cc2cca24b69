/*
 * Wraps a WMSLogger and forwards info, warn and error calls, plus the short aliases i, w and e, to
 * it while holding this object's lock. Threads sharing one instance therefore never run two of
 * these calls at the same time. Methods not overridden here fall back to the WMSLogger superclass,
 * which is built with the name "ThreadSafeLogger".
 */
package com.evvinia.common;

import com.wowza.wms.logging.WMSLogger;

public class ThreadSafeLogger extends WMSLogger implements NotObfuscated {

	private WMSLogger logger;
	
	public ThreadSafeLogger(WMSLogger logger) {
		super("ThreadSafeLogger");
		this.logger = logger;
	}
	

	public  synchronized void i(String message) {
		logger.info(message);
	}

	public synchronized void info(String message) {
		logger.info(message);
	}

	public synchronized void w(String message) {
		logger.warn(message);
	}

	public synchronized void warn(String message) {
		logger.warn(message);
	}

	public synchronized void e(String message) {
		logger.error(message);
	}

	public synchronized  void error(String message) {
		logger.error(message);
	}

	public synchronized  void e(String message, Throwable t) {
		logger.error(message, t);
	}

	public synchronized  void error(String message, Throwable t) {
		logger.error(message, t);
	}

	public synchronized  boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}
}
