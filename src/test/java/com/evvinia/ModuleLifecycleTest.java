/*
 * Starts the module with settings that switch on features and log them, then checks the log lines,
 * the worker threads the start adds and the database sessions left after stop. It also checks that
 * an unreachable database only logs an error.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The module's start and stop. */
public class ModuleLifecycleTest extends HostFixture {

	private final StringWriter log = new StringWriter();
	/**
	 * The message-only layout writes each message as its own line, so the checks below can match
	 * whole lines ending in a newline.
	 */
	private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

	@Before
	public void captureLog() {
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void releaseLog() {
		Logger.getRootLogger().removeAppender(appender);
	}

	/**
	 * Worker threads are found by name prefix among all live threads of the JVM.
	 */
	private static Set<Thread> workerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("VHostWorkerThread")).collect(Collectors.toSet());
	}

	@Test
	public void startReadsAndLogsTheSettingsTestsTheDatabaseAndStartsTheWorkersThatStopEnds() throws Exception {
		// Worker threads that are already alive are recorded, so only the ones this start adds are
		// counted.
		Set<Thread> before = workerThreads();
		start("wrench.token.hashing=sha512", "wrench.duplicate.check=true", "wrench.duplicate.limit=2",
				"wrench.switchable.public=true", "wrench.switchable.public.check.mode=sql", "wrench.switchable.public.check.sql=select 1 where 1 = 0");
		Set<Thread> started = workerThreads();
		started.removeAll(before);
		assertEquals(2, started.size());
		assertTrue(log.toString(), log.toString().contains("Database connection test passed\n")
				&& log.toString().contains("Using SQL token resolver\n")
				&& log.toString().contains("Concurrent player checking is enabled, allowed limit is 2\n")
				&& log.toString().contains("Switchable public mode is enabled\n"));
		host.stop();
		host = null;
		// The stopped workers are given time to end before their liveness is checked.
		Thread.sleep(700);
		assertFalse(started.stream().anyMatch(Thread::isAlive));
		// After stop, one database session is expected to remain.
		assertEquals("1", query("select count(*) from information_schema.sessions"));
	}

	@Test
	public void aDatabaseThatCannotBeReachedIsLoggedAndTheModuleStillStarts() throws Exception {
		// Port 1 on the loopback address makes the database unreachable, and the token resolver
		// query is emptied.
		start("wrench.db.url=jdbc:h2:tcp://127.0.0.1:1/none", "wrench.token.resolver.sql=", "wrench.dbcp.initial.size=0");
		assertTrue(log.toString(), log.toString().contains("Error testing database connection"));
		// With no resolver query, the client is still accepted, as anonymous.
		assertEquals("h1 http accepted user=anonymous", run("connect http h1 ip=10.0.0.1 query=t=x"));
	}
}
