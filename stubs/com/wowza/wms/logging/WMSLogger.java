// Stand-in for the streaming server's logger: a log4j Logger that logs through log4j's root logger.
package com.wowza.wms.logging;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class WMSLogger extends Logger {

    public WMSLogger(String name) {
        super(name);
        repository = LogManager.getLoggerRepository();
        parent = Logger.getRootLogger();
    }

    public boolean isWarnEnabled() {
        return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return isEnabledFor(Level.ERROR);
    }
}
