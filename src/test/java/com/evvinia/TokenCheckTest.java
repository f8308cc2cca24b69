/*
 * Connects sessions of each protocol, with and without tokens, and checks the run result and, in
 * some tests, the StreamUser stored under the "u" session property. The setups cover the SQL
 * resolver, no resolver, hashing choices, the encoder token, bypassed ranges and auto-accept
 * tickets.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvinia.domain.StreamUser;

import org.junit.Test;

/** Who gets in by the token of the URL, per protocol and per resolver. */
public class TokenCheckTest extends HostFixture {

	/**
	 * Casts whatever the module stored under "u", so a value of another type throws
	 * ClassCastException.
	 */
	private StreamUser user(String id) {
		return (StreamUser) host.getSession(id).getProperties().getProperty("u");
	}

	@Test
	public void httpSessionsOfEachKindAreCheckedByToken() throws Exception {
		start();
		assertEquals("h1 http accepted user=alice", run("connect http h1 ip=10.0.0.1 query=t=alice-token"));
		// sanjose and dash sessions go through the same token check as http.
		assertEquals("s1 sanjose accepted user=bob", run("connect sanjose s1 ip=10.0.0.2 query=t=bob-token"));
		assertEquals("d1 dash accepted user=alice", run("connect dash d1 ip=10.0.0.3 query=t=alice-token"));
		assertEquals("h2 http rejected user=-", run("connect http h2 ip=10.0.0.4"));
		// A missing token and a token that matches no row are both rejected with no user.
		assertEquals("h3 http rejected user=-", run("connect http h3 ip=10.0.0.5 query=t=nobody"));
	}

	@Test
	public void tokenIsReadFromTheContextHeaderWhenTheQueryLacksIt() throws Exception {
		start();
		// "dD1hbGljZS10b2tlbg==" is "t=alice-token"
		assertEquals("h1 http accepted user=alice", run("connect http h1 ip=10.0.0.1 header:context=live/s/media_qdD1hbGljZS10b2tlbg==.ts"));
		assertEquals("h2 http accepted user=alice", run("connect http h2 ip=10.0.0.2 query=_=123 header:context=live/s/x_qdD1hbGljZS10b2tlbg==_mpd.m4s"));
		// With a query present, the .ts segment form is not read, so h3 is rejected, while h2's
		// _mpd.m4s form is read.
		assertEquals("h3 http rejected user=-", run("connect http h3 ip=10.0.0.3 query=_=123 header:context=live/s/media_qdD1hbGljZS10b2tlbg==.ts"));
	}

	@Test
	public void rtmpClientsAreCheckedByToken() throws Exception {
		start();
		assertEquals("1 rtmp accepted user=bob", run("connect rtmp 1 ip=10.0.0.1 query=t=bob-token"));
		assertEquals("2 rtmp rejected user=-", run("connect rtmp 2 ip=10.0.0.2 query=t=wrong"));
	}

	@Test
	public void rtpSessionsAreCheckedByToken() throws Exception {
		start();
		assertEquals("r1 rtp accepted user=carol", run("connect rtp r1 ip=10.0.0.1 query=t=carol-token stream=cam"));
		assertEquals("r2 rtp rejected user=-", run("connect rtp r2 ip=10.0.0.2 stream=cam"));
	}

	@Test
	public void rtpSessionsAreNotCheckedWhenRtpCheckIsOff() throws Exception {
		start("wrench.rtp.check.enable=false");
		// pending means neither accepted nor rejected, and no user is resolved.
		assertEquals("r1 rtp pending user=-", run("connect rtp r1 ip=10.0.0.2 stream=cam"));
	}

	@Test
	public void sqlResolverHandsTheRowToTheUserAndTheInvalidateQueryConsumesTheToken() throws Exception {
		start("wrench.token.invalidate.sql=delete from tokens where token = :hashedtoken");
		// The resolver copies these columns into the user: ip, created as the token timestamp,
		// encoder and bitratelimit.
		sql("update tokens set ip = '10.9.9.9', created = 1500000000, encoder = true, bitratelimit = 64000 where username = 'bob'");
		assertEquals("1 rtmp accepted user=bob", run("connect rtmp 1 ip=10.0.0.1 query=t=bob-token"));
		StreamUser bob = user("1");
		assertEquals("10.9.9.9", bob.getIp());
		assertEquals(Long.valueOf(1500000000L), bob.getTokenTimestamp());
		assertTrue(bob.isEncoder());
		assertEquals(64000, bob.getBitrateLimit());
		// The invalidate query has deleted bob's row, leaving alice as the row with encoder false.
		assertEquals("alice", query("select username from tokens where encoder = false"));
		// The same token then finds no row and is rejected.
		assertEquals("2 rtmp rejected user=-", run("connect rtmp 2 ip=10.0.0.1 query=t=bob-token"));
	}

	@Test
	public void withNoResolverEveryTokenIsAnonymous() throws Exception {
		// An empty resolver query turns resolving off, and any token gives the anonymous user.
		start("wrench.token.resolver.sql=");
		assertEquals("h1 http accepted user=anonymous", run("connect http h1 ip=10.0.0.1 query=t=anything"));
	}

	@Test
	public void resolverGetsTheTokenHashedAsConfiguredAndUnknownHashingFallsBackToMd5() throws Exception {
		start("wrench.token.hashing=sha512");
		sql("insert into tokens (token, username) values ('"
				+ org.apache.commons.codec.digest.DigestUtils.sha512Hex("dave-token") + "', 'dave')");
		assertEquals("h1 http accepted user=dave", run("connect http h1 ip=10.0.0.1 query=t=dave-token"));
		// alice's row is not stored in SHA-512 form, so her token finds nothing.
		assertEquals("h2 http rejected user=-", run("connect http h2 ip=10.0.0.2 query=t=alice-token"));
		host.stop();

		start("wrench.token.hashing=plain");
		// plain hands the token to the resolver unhashed.
		sql("insert into tokens (token, username) values ('eve-token', 'eve')");
		assertEquals("h1 http accepted user=eve", run("connect http h1 ip=10.0.0.1 query=t=eve-token"));
		host.stop();

		start("wrench.token.hashing=rot13");
		// rot13 is not a known hashing, so MD5 is used, which is the form alice's row is stored
		// in.
		assertEquals("h1 http accepted user=alice", run("connect http h1 ip=10.0.0.1 query=t=alice-token"));
	}

	@Test
	public void encoderTokenIsAcceptedAsTheEncoder() throws Exception {
		start("wrench.encoder.token=enc-secret");
		// The configured encoder token gives the user named encoder, flagged as an encoder.
		assertEquals("1 rtmp accepted user=encoder", run("connect rtmp 1 ip=10.0.0.1 query=t=enc-secret"));
		assertTrue(user("1").isEncoder());
	}

	@Test
	public void bypassedAddressesAndRangesGetInWithoutTokenAndPublishAndPlayWhenAllowed() throws Exception {
		// The bypass list holds an address and a CIDR range, separated by a comma and a space.
		// Without the allowed flags, the match-all blacklist and the never-true publish SQL would
		// refuse every play and publish.
		start("wrench.bypass.ip=10.1.1.1, 192.168.5.0/24", "wrench.bypass.publish.allowed=true", "wrench.bypass.play.allowed=true",
				"wrench.stream.blacklist=.*", "wrench.publish.authorization.sql=select 1 from tokens where 1 = 0");
		assertEquals("1 rtmp accepted user=bypassuser", run("connect rtmp 1 ip=10.1.1.1"));
		assertEquals("2 rtmp accepted user=bypassuser", run("connect rtmp 2 ip=192.168.5.20"));
		assertEquals("3 rtmp rejected user=-", run("connect rtmp 3 ip=192.168.6.20"));
		assertEquals("play any went through", run("play 2 any"));
		assertEquals("publish cam went through", run("publish 1 cam"));
	}

	@Test
	public void bypassedClientsPlayAndPublishOnlyThroughTheChecksWhenNotAllowed() throws Exception {
		start("wrench.bypass.ip=10.1.1.1", "wrench.stream.blacklist=.*", "wrench.publish.authorization.sql=select 1 from tokens where 1 = 0");
		assertEquals("1 rtmp accepted user=bypassuser", run("connect rtmp 1 ip=10.1.1.1"));
		// Without the allowed flags, bypassed clients still face the blacklist and the publish
		// SQL.
		assertEquals("play any refused, 1 shut down", run("play 1 any"));
		assertEquals("2 rtmp accepted user=bypassuser", run("connect rtmp 2 ip=10.1.1.1"));
		assertEquals("publish cam refused, 2 rejected", run("publish 2 cam"));
	}

	@Test
	public void autoAcceptTicketsLetFurtherHttpSessionsInUpToTheirCountAndTimeout() throws Exception {
		start("wrench.http.autoaccept.ticket.count=2", "wrench.http.autoaccept.ticket.timeout=1");
		assertEquals("h1 http accepted user=alice", run("connect http h1 ip=10.0.0.1 query=t=alice-token"));
		sql("delete from tokens where username = 'alice'");
		// alice's row is deleted, yet h2 and h3 get in on the two tickets; h4 finds none left.
		assertEquals("h2 http accepted user=alice", run("connect http h2 ip=10.0.0.1 query=t=alice-token"));
		assertEquals("h3 http accepted user=alice", run("connect http h3 ip=10.0.0.1 query=t=alice-token"));
		assertEquals("h4 http rejected user=-", run("connect http h4 ip=10.0.0.1 query=t=alice-token"));

		assertEquals("h5 http accepted user=bob", run("connect http h5 ip=10.0.0.2 query=t=bob-token"));
		sql("delete from tokens where username = 'bob'");
		// After the one-second timeout bob's ticket has expired, so his deleted row rejects h6.
		run("wait 1.2");
		assertEquals("h6 http rejected user=-", run("connect http h6 ip=10.0.0.2 query=t=bob-token"));
	}
}
