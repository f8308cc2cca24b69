/*
 * Checks the module's HTTP calls to a token resolver, a connect and publish authorizer and an
 * event URL. Each is a local WebService whose reply and status the test sets and whose received
 * bodies next returns in order. It also checks the SQL run on accept and on disconnect.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvinia.domain.StreamUser;

import org.junit.Test;

/** What the module asks of and tells to webservices, and its SQL hooks. */
public class WebserviceTest extends HostFixture {

	@Test
	public void webserviceResolvesTheTokenAndItsRefusalOrSilenceRejects() throws Exception {
		try (WebService resolver = new WebService()) {
			// The SQL resolver is emptied, so the token goes to the resolver URL.
			start("wrench.token.resolver.sql=", "wrench.token.resolver.url=" + resolver.url());
			resolver.reply = "{\"username\":\"erin\",\"ip\":\"10.9.9.9\",\"timestamp\":1500000000,\"encoder\":true,\"bitrateLimit\":64000}";
			assertEquals("h1 http accepted user=erin", run("connect http h1 ip=10.0.0.1 query=t=erin-token"));
			// The resolver is sent the raw token with the application and instance.
			assertEquals("{\"applicationName\":\"live\",\"applicationInstance\":\"_definst_\",\"token\":\"erin-token\"}", resolver.next());
			StreamUser erin = (StreamUser) host.getSession("h1").getProperties().getProperty("u");
			assertEquals("10.9.9.9", erin.getIp());
			assertEquals(Long.valueOf(1500000000L), erin.getTokenTimestamp());
			assertTrue(erin.isEncoder());
			assertEquals(64000, erin.getBitrateLimit());

			// A 404 answer and, after close, no answer at all both reject the token.
			resolver.status = 404;
			assertEquals("h2 http rejected user=-", run("connect http h2 ip=10.0.0.2 query=t=other"));
			resolver.close();
			assertEquals("h3 http rejected user=-", run("connect http h3 ip=10.0.0.3 query=t=other"));
		}
	}

	@Test
	public void connectAuthorizationBySqlDecidesByUserAndStream() throws Exception {
		start("wrench.connect.authorization.sql=select 1 from allowed where username = :username and stream = :stream");
		sql("create table allowed (username varchar(64), stream varchar(64))", "insert into allowed values ('alice', 'news')");
		assertEquals("h1 http accepted user=alice", run("connect http h1 ip=10.0.0.1 query=t=alice-token stream=news"));
		// bob's token resolves, so user=bob shows, but he has no allowed row, so the SQL rejects
		// him.
		assertEquals("h2 http rejected user=bob", run("connect http h2 ip=10.0.0.2 query=t=bob-token stream=news"));
	}

	@Test
	public void connectAuthorizationByWebserviceFollowsItsReplyAndStoresTheTimeToLive() throws Exception {
		try (WebService authorizer = new WebService()) {
			start("wrench.connect.authorization.url=" + authorizer.url());
			authorizer.reply = "{\"result\":\"allow\",\"timeToLive\":30}";
			long before = System.currentTimeMillis();
			assertEquals("h1 http accepted user=alice", run("connect http h1 ip=10.0.0.1 query=t=alice-token stream=news"));
			String request = authorizer.next();
			assertTrue(request, request.contains("\"streamName\":\"news\",\"userName\":\"alice\",\"token\":\"alice-token\",\"ip\":\"10.0.0.1\""));
			// The session keeps ttl as the absolute expiry time in ms: connect time plus the
			// 30-second timeToLive, so it falls between before+30000 and now+30000.
			long ttl = (Long) host.getSession("h1").getProperties().getProperty("ttl");
			assertTrue(ttl >= before + 30000 && ttl <= System.currentTimeMillis() + 30000);

			authorizer.reply = "{\"result\":\"deny\"}";
			assertEquals("h2 http rejected user=bob", run("connect http h2 ip=10.0.0.2 query=t=bob-token"));
			authorizer.reply = "not json";
			// A deny, a body that is not JSON and a 500 status each reject.
			assertEquals("h3 http rejected user=bob", run("connect http h3 ip=10.0.0.3 query=t=bob-token"));
			authorizer.status = 500;
			assertEquals("h4 http rejected user=bob", run("connect http h4 ip=10.0.0.4 query=t=bob-token"));
		}
	}

	@Test
	public void connectAuthorizationFallsBackToItsDefaultResult() throws Exception {
		try (WebService authorizer = new WebService()) {
			// With the default result set to true, a 500 status or a closed authorizer accepts
			// instead.
			start("wrench.connect.authorization.url=" + authorizer.url(), "wrench.connect.authorization.url.default.result=true");
			authorizer.status = 500;
			assertEquals("h1 http accepted user=bob", run("connect http h1 ip=10.0.0.1 query=t=bob-token"));
			authorizer.close();
			assertEquals("h2 http accepted user=alice", run("connect http h2 ip=10.0.0.2 query=t=alice-token"));
		}
	}

	@Test
	public void streamEventsArePostedToThePublishUrl() throws Exception {
		try (WebService events = new WebService()) {
			start("wrench.publish.http.url=" + events.url());
			run("connect rtmp 1 ip=10.0.0.1 query=t=bob-token");
			run("stream s1 create 1");
			// Each stream action posts one event, in the order the actions run.
			for (String action : new String[] {"publish", "play", "pause", "pauseraw", "stop", "unpublish"}) run("stream s1 " + action);
			for (String event : new String[] {"Publish", "Play", "Pause", "PauseRaw", "Stop", "Unpublish"}) {
				assertEquals("{\"stream\":\"s1\",\"user\":\"bob\",\"event\":\"" + event + "\",\"applicationName\":\"live\",\"applicationInstance\":\"_definst_\"}", events.next());
			}
			run("stream s1 destroy");
			assertTrue(run("stream s1 play").startsWith("error"));
			// Once destroyed, the stream is unknown, so play gives an error and nothing more is
			// posted.
			assertTrue(events.nothingPosted());
		}
	}

	@Test
	public void acceptAndDisconnectHooksRunTheirSqlAndPostTheDisconnect() throws Exception {
		try (WebService authorizer = new WebService()) {
			// The accept SQL gets named parameters for the username, the raw and hashed token, the
			// address, the client id and the logical server name.
			start("wrench.connect.accept.sql=insert into accepted values (:username, :token, :hashedtoken, :ip, :clientid, :servername)",
					"wrench.server.logical.name=edge1",
					"wrench.disconnect.log.time.sql=insert into played values (:username, :clientid, :elapsedtime)",
					"wrench.disconnect.publish=true", "wrench.connect.authorization.url=" + authorizer.url());
			sql("create table accepted (username varchar(64), token varchar(64), hashedtoken varchar(64), ip varchar(64), clientid varchar(64), servername varchar(64))",
					"create table played (username varchar(64), clientid varchar(64), elapsed double)");
			authorizer.reply = "{\"result\":\"allow\"}";
			run("connect http h1 ip=10.0.0.1 query=t=alice-token stream=news");
			assertEquals("alice", query("select username from accepted where token = 'alice-token' and hashedtoken = '488acc84a004607be44cb07c5c8e8f38'"
					+ " and ip = '10.0.0.1' and clientid = 'h1' and servername = 'edge1'"));
			// Takes alice's connect authorization request off the queue, so the next body read is
			// the disconnect.
			authorizer.next();

			run("disconnect h1");
			// The disconnect query gets the session's elapsed time, which is at least 0.
			assertEquals("alice", query("select username from played where clientid = 'h1' and elapsed >= 0"));
			// With disconnect publish on, the Disconnect event goes to the connect authorization
			// URL and carries the session's stream.
			assertEquals("{\"applicationName\":\"live\",\"applicationInstance\":\"_definst_\",\"userName\":\"alice\",\"ip\":\"10.0.0.1\","
					+ "\"streamName\":\"news\",\"clientId\":\"h1\",\"event\":\"Disconnect\"}", authorizer.next());
		}
	}
}
