/*
 * Runs the monitor once a second against the fixture's database and checks its pay-per-view and
 * pay-per-minute SQL, and its drops for users the disconnect query leaves out or who go over their
 * bitrate limit. It also checks its PpmUpdate posts and authorization repeats. Sessions are made
 * with run commands, and the test waits through whole monitor periods before it reads tables or
 * session states.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the monitor does each wrench.monitor.period. */
public class MonitorTest extends HostFixture {

	@Test
	public void monitorCountsViewsAndMinutesByUpdateOrInsertAndSkipsBypassedClients() throws Exception {
		start("wrench.monitor.period=1", "wrench.bypass.ip=10.1.1.1", "wrench.ppv.grace.period=1",
				"wrench.ppv.update.sql=update views set count = count + 1 where username = :username",
				"wrench.ppv.insert.sql=insert into views values (:username, 1)",
				"wrench.ppm.update.sql=update minutes set total = :elapsedtime where username = :username and session = :session",
				"wrench.ppm.insert.sql=insert into minutes values (:username, :session, :stream0, :elapsedtime)");
		sql("create table views (username varchar(64), count int)",
				"create table minutes (username varchar(64), session varchar(64), stream varchar(64), total double)");
		run("connect rtmp 1 ip=10.0.0.1 query=t=bob-token");
		run("play 1 news");
		run("connect http h1 ip=10.0.0.2 query=t=alice-token stream=sport");
		// Client 2 comes from the bypassed address, so it gets no row in either table.
		run("connect rtmp 2 ip=10.1.1.1");
		// Three seconds give several monitor passes, yet bob and alice end with one view each.
		run("wait 3");

		assertEquals("alice:1,bob:1", query("select username || ':' || count from views order by username"));
		// The :stream0 parameter takes the session's first stream: news from bob's play and sport
		// from alice's connect.
		assertEquals("alice:sport,bob:news", query("select username || ':' || stream from minutes order by username"));
		// After the three-second wait, bob's total is at least 1.
		assertTrue(Double.parseDouble(query("select total from minutes where username = 'bob'")) >= 1);
	}

	@Test
	public void monitorDropsUsersTheDisconnectQueryLeavesOutOrOverTheirBitrateLimitAndCountsNoViewWithinTheGracePeriod() throws Exception {
		start("wrench.monitor.period=1", "wrench.ppm.disconnect.sql=select 1 from balance where username = :username",
				"wrench.ppv.update.sql=update views set count = count + 1 where username = :username",
				"wrench.ppv.insert.sql=insert into views values (:username, 1)");
		sql("create table views (username varchar(64), count int)",
				"create table balance (username varchar(64))", "insert into balance values ('alice'), ('carol')",
				"update tokens set bitratelimit = 8000 where username = 'carol'");
		run("connect http h1 ip=10.0.0.1 query=t=alice-token");
		run("connect http h2 ip=10.0.0.2 query=t=bob-token");
		run("connect rtmp 1 ip=10.0.0.3 query=t=carol-token");
		// Traffic of 999 keeps carol under her bitratelimit of 8000, so she stays accepted. The
		// later 1001 puts her over it.
		run("traffic 1 999");
		run("wait 2.5");
		assertEquals("h1 http accepted user=alice\nh2 http rejected user=bob\n1 rtmp accepted user=carol", run("list"));
		// No view is counted during these 2.5 seconds, which the test treats as within the grace
		// period.
		assertEquals("", query("select username from views"));

		run("traffic 1 1001");
		run("wait 2");
		assertEquals("1 rtmp rejected user=carol", run("list").split("\n")[2]);
	}

	@Test
	public void monitorPostsPpmUpdatesAndRepeatsTheAuthorizationWhenItsTimeToLiveRunsOut() throws Exception {
		try (WebService events = new WebService(); WebService authorizer = new WebService()) {
			start("wrench.monitor.period=1", "wrench.ppm.update.publish=true", "wrench.publish.http.url=" + events.url(),
					"wrench.connect.authorization.url=" + authorizer.url());
			// A timeToLive of 1 makes the monitor repeat the authorization about a second after
			// connect. The deny reply set next makes that repeat shut alice down.
			authorizer.reply = "{\"result\":\"allow\",\"timeToLive\":1}";
			run("connect http h1 ip=10.0.0.1 query=t=alice-token stream=news");
			// Takes alice's connect request off the queue, so the next request read is the repeat.
			authorizer.next();
			authorizer.reply = "{\"result\":\"deny\"}";

			// a pass may come while alice is still connecting; a later one carries her whole entry
			String ppmUpdate = "\\{\"users\":\\[\\{\"username\":\"alice\",\"duration\":[0-9.]+,\"session\":\"[0-9a-f]{32}\"}],"
					+ "\"event\":\"PpmUpdate\",\"timestamp\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\","
					+ "\"applicationName\":\"live\",\"applicationInstance\":\"_definst_\"}";
			String update = events.next();
			while (update != null && !update.matches(ppmUpdate)) update = events.next();
			assertNotNull(update);
			String repeated = authorizer.next();
			assertTrue(repeated, repeated.contains("\"userName\":\"alice\"") && repeated.contains("\"event\":\"AuthorizationRepeated\""));
			run("wait 0.5");
			assertEquals("h1 http shut down user=alice", run("list"));
		}
	}
}
