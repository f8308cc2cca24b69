/*
 * Subclass of NamedParameterJdbcTemplate that logs each update, queryForList and queryForInt call
 * with its SQL and parameter map at info level before delegating to super. Any RuntimeException is
 * logged and rethrown unchanged, so callers see the same failure as without the wrapper.
 */
package com.evvinia.common;

import com.wowza.wms.logging.WMSLogger;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class LoggingJdbcTemplate extends NamedParameterJdbcTemplate {

	private Logger logger = WMSLogger.getLogger(LoggingJdbcTemplate.class);
	
	public LoggingJdbcTemplate(DataSource dataSource) {
		super(dataSource);
	}
	
	
	@Override
	public int update(String sql, Map paramMap) {
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Executing SQL " + sql + " with params: " + paramMap);
			}
			return super.update(sql, paramMap);
		} catch (RuntimeException e) {
			logger.error(e);
			throw e;
		}
	}
	
	@Override
	public List queryForList(String sql, Map paramMap) {
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Executing SQL " + sql + " with params: " + paramMap);
			}
			return super.queryForList(sql, paramMap);
		} catch (RuntimeException e) {
			// Unlike the other two overrides, this logs the exception message together with the
			// stack trace.
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	@Override
	public int queryForInt(String sql, Map paramMap) {
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Executing SQL " + sql + " with params: " + paramMap);
			}
			return super.queryForInt(sql, paramMap);
		} catch (RuntimeException e) {
			logger.error(e);
			throw e;
		}
	}
	
}
