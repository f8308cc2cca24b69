/*
 * Checks play and publish decisions for RTMP and RTP sessions, made from the stream blacklist, the
 * authorization and publish SQL, the encoder flag and the webservice, as run reports them. A
 * refused play shuts the client down, while a refused publish leaves it rejected.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Who may play and publish which stream. */
public class PlayPublishTest extends HostFixture {

	@Test
	public void rtmpPlayIsDecidedByStreamRulesSqlAndWebservice() throws Exception {
		try (WebService authorizer = new WebService()) {
			start("wrench.stream.blacklist=.*secret.*", "wrench.connect.authorization.url=" + authorizer.url(),
					"wrench.connect.authorization.sql=select 1 from allowed where username = :username and stream = :stream");
			sql("create table allowed (username varchar(64), stream varchar(64))",
					"insert into allowed values ('bob', 'news'), ('bob', 'sport'), ('bob', 'secret1')");
			authorizer.reply = "{\"result\":\"allow\"}";
			run("connect rtmp 1 ip=10.0.0.1 query=t=bob-token");
			// news passes the blacklist, the SQL and the webservice, and the webservice receives
			// the play request with the token and client id.
			assertEquals("play news went through", run("play 1 news"));
			assertEquals("{\"applicationName\":\"live\",\"applicationInstance\":\"_definst_\",\"streamName\":\"news\",\"userName\":\"bob\","
					+ "\"token\":\"bob-token\",\"ip\":\"10.0.0.1\",\"event\":\"Play\",\"clientId\":\"1\"}", authorizer.next());
			// The blacklist refuses secret1 even though it has an SQL row.
			assertEquals("play secret1 refused, 1 shut down", run("play 1 secret1"));

			run("connect rtmp 2 ip=10.0.0.2 query=t=bob-token");
			// weather has no row in allowed, so the SQL check refuses it.
			assertEquals("play weather refused, 2 shut down", run("play 2 weather"));
			run("connect rtmp 3 ip=10.0.0.3 query=t=bob-token");
			authorizer.reply = "{\"result\":\"deny\"}";
			// sport passes the SQL check, but the webservice now denies.
			assertEquals("play sport refused, 3 shut down", run("play 3 sport"));
		}
	}

	@Test
	public void rtmpPublishIsDecidedByEncoderFlagAndPublishSql() throws Exception {
		start("wrench.publish.encoder.flag.check=true",
				"wrench.publish.authorization.sql=select 1 from publishers where username = :username and stream = :stream");
		sql("create table publishers (username varchar(64), stream varchar(64))", "insert into publishers values ('carol', 'camera1'), ('bob', 'camera1')");
		run("connect rtmp 1 ip=10.0.0.1 query=t=carol-token");
		assertEquals("publish camera1 went through", run("publish 1 camera1"));
		// camera2 has no publishers row for carol.
		assertEquals("publish camera2 refused, 1 rejected", run("publish 1 camera2"));
		run("connect rtmp 2 ip=10.0.0.2 query=t=bob-token");
		// bob has a publishers row for camera1, so his refusal comes from the encoder flag check.
		assertEquals("publish camera1 refused, 2 rejected", run("publish 2 camera1"));
	}

	@Test
	public void rtmpPublishAsksTheWebserviceToo() throws Exception {
		try (WebService authorizer = new WebService()) {
			start("wrench.connect.authorization.url=" + authorizer.url());
			authorizer.reply = "{\"result\":\"deny\"}";
			run("connect rtmp 1 ip=10.0.0.1 query=t=carol-token");
			assertEquals("publish camera1 refused, 1 rejected", run("publish 1 camera1"));
			String request = authorizer.next();
			// The publish request carries the user, the raw token, the address and the Publish
			// event.
			assertTrue(request, request.contains("\"userName\":\"carol\",\"token\":\"carol-token\",\"ip\":\"10.0.0.1\",\"event\":\"Publish\""));
		}
	}

	@Test
	public void rtpPublishingIsAuthorizedByTokenAndPublishSql() throws Exception {
		// With RTP checks off, connect is not checked; the token and the publish SQL decide when
		// the stream publishes.
		start("wrench.rtp.check.enable=false",
				"wrench.publish.authorization.sql=select 1 from publishers where username = :username and stream = :stream");
		sql("create table publishers (username varchar(64), stream varchar(64))", "insert into publishers values ('carol', 'camera1')");
		run("connect rtp r1 ip=10.0.0.1 query=t=carol-token stream=camera1");
		run("stream camera1 create r1");
		// carol's token and row leave her session pending, not rejected.
		assertEquals("stream camera1 publish, session pending", run("stream camera1 publish"));

		run("connect rtp r2 ip=10.0.0.2 query=t=bob-token stream=camera2");
		run("stream camera2 create r2");
		assertEquals("stream camera2 publish, session rejected", run("stream camera2 publish"));

		run("connect rtp r3 ip=10.0.0.3 stream=camera3");
		run("stream camera3 create r3");
		// A session with no token is rejected at publish, though no check ran at connect.
		assertEquals("stream camera3 publish, session rejected", run("stream camera3 publish"));
	}
}
