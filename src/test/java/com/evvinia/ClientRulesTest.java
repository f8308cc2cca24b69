/*
 * Each test starts the module with its own wrench.* properties and checks the host's one-line
 * answers, shaped "id kind outcome user=name". Together they show which client rules refuse a
 * connection whose token does resolve, and which rules let it through.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/** The rules a client with a good token still has to pass. */
public class ClientRulesTest extends HostFixture {

	@Test
	public void eachClientRuleRejectsWhatItNamesAndLetsTheRestThrough() throws Exception {
		// All rules are on at once, so each case below fails only on the one attribute it changes
		// from the good line.
		start("wrench.http.autoaccept.ticket.count=0",
				"wrench.user.agent.whitelist=Good.*", "wrench.user.agent.blacklist=.*Bad.*",
				"wrench.http.referrer.whitelist=https://site/.*", "wrench.http.referrer.blacklist=.*evil.*",
				"wrench.stream.whitelist=live.*", "wrench.stream.blacklist=.*secret.*",
				"wrench.token.ip.check=true", "wrench.token.expiry.sec=60", "wrench.force.secure.transport=true");
		long now = System.currentTimeMillis() / 1000;
		sql("update tokens set ip = '10.0.0.1', created = " + now,
				"update tokens set created = " + (now - 3600) + " where username = 'bob'",
				"update tokens set created = null where username = 'carol'");
		String good = "ip=10.0.0.1 query=t=alice-token stream=live1 agent=Good/1 referrer=https://site/page secure=true";

		assertEquals("ok http accepted user=alice", run("connect http ok " + good));
		// Only this case reports user=-, so the secure-transport refusal comes before any user is
		// resolved.
		assertEquals("h1 http rejected user=-", run("connect http h1 " + good.replace("secure=true", "secure=false")));
		assertEquals("h2 http rejected user=alice", run("connect http h2 " + good.replace("Good/1", "Other/1")));
		// Good/Bad matches the whitelist Good.*, yet the blacklist .*Bad.* still refuses it; h5
		// and h7 test the referrer and stream lists in the same pairs.
		assertEquals("h3 http rejected user=alice", run("connect http h3 " + good.replace("Good/1", "Good/Bad")));
		assertEquals("h4 http rejected user=alice", run("connect http h4 " + good.replace("https://site/page", "https://other/page")));
		assertEquals("h5 http rejected user=alice", run("connect http h5 " + good.replace("https://site/page", "https://site/evil")));
		assertEquals("h6 http rejected user=alice", run("connect http h6 " + good.replace("stream=live1", "stream=vod1")));
		assertEquals("h7 http rejected user=alice", run("connect http h7 " + good.replace("stream=live1", "stream=livesecret")));
		assertEquals("h8 http rejected user=alice", run("connect http h8 " + good.replace("ip=10.0.0.1", "ip=10.0.0.2")));
		assertEquals("h9 http rejected user=bob", run("connect http h9 " + good.replace("alice-token", "bob-token")));
		assertEquals("h10 http rejected user=carol", run("connect http h10 " + good.replace("alice-token", "carol-token")));
	}

	/**
	 * Stores alice's second token as its md5 hex, the form the resolver SQL looks up through
	 * :hashedtoken.
	 */
	private void addSecondTokenOfAlice() throws Exception {
		sql("insert into tokens (token, username) values ('" + DigestUtils.md5Hex("alice-token2") + "', 'alice')");
	}

	@Test
	public void concurrentPlayersOverTheLimitAreRejectedCountingByUsername() throws Exception {
		// At limit 1, counted by username, alice's second token is refused while h1 plays and bob
		// is not affected; the same rtmp attempt passes once h1 disconnects.
		start("wrench.duplicate.check=true", "wrench.duplicate.limit=1");
		addSecondTokenOfAlice();
		assertEquals("h1 http accepted user=alice", run("connect http h1 ip=10.0.0.1 query=t=alice-token"));
		assertEquals("1 rtmp rejected user=alice", run("connect rtmp 1 ip=10.0.0.2 query=t=alice-token2"));
		assertEquals("h2 http accepted user=bob", run("connect http h2 ip=10.0.0.3 query=t=bob-token"));
		run("disconnect h1");
		assertEquals("2 rtmp accepted user=alice", run("connect rtmp 2 ip=10.0.0.2 query=t=alice-token2"));
	}

	@Test
	public void concurrentPlayersAreCountedByTokenInTokenMode() throws Exception {
		// Token mode counts players per token, so each of alice's two tokens gets one player, and
		// a second player on the first token is refused.
		start("wrench.duplicate.check=true", "wrench.duplicate.limit=1", "wrench.duplicate.check.mode=Token");
		addSecondTokenOfAlice();
		assertEquals("1 rtmp accepted user=alice", run("connect rtmp 1 ip=10.0.0.1 query=t=alice-token"));
		assertEquals("2 rtmp accepted user=alice", run("connect rtmp 2 ip=10.0.0.2 query=t=alice-token2"));
		assertEquals("3 rtmp rejected user=alice", run("connect rtmp 3 ip=10.0.0.3 query=t=alice-token"));
	}

	@Test
	public void dropOtherAcceptsTheNewPlayerAndDropsAnOlderOne() throws Exception {
		// The newcomer is accepted and an earlier player of the same user turns rejected: alice's
		// h2 leaves bob's 1 alone, and bob's 2 then drops it.
		start("wrench.duplicate.check=true", "wrench.duplicate.limit=1", "wrench.duplicate.drop.other=true");
		assertEquals("h1 http accepted user=alice", run("connect http h1 ip=10.0.0.1 query=t=alice-token"));
		assertEquals("1 rtmp accepted user=bob", run("connect rtmp 1 ip=10.0.0.5 query=t=bob-token"));
		assertEquals("h2 http accepted user=alice", run("connect http h2 ip=10.0.0.2 query=t=alice-token"));
		assertEquals("h1 http rejected user=alice", describe("h1"));
		assertEquals("2 rtmp accepted user=bob", run("connect rtmp 2 ip=10.0.0.6 query=t=bob-token"));
		assertEquals("1 rtmp rejected user=bob", describe("1"));
	}

	private String describe(String id) {
		// The trailing space keeps "h1" from matching a line for "h10".
		for (String line : run("list").split("\n")) if (line.startsWith(id + " ")) return line;
		return null;
	}

	@Test
	public void sqlCountDecidesTheConcurrencyCheckAndADropRunsTheDropSql() throws Exception {
		// The count from the check SQL decides in place of the module's own count. Alice already
		// has a players row, so at limit 1 she is refused; bob, with no row, passes twice; and
		// drops ends up holding alice only.
		start("wrench.duplicate.check=true", "wrench.duplicate.limit=1",
				"wrench.duplicate.check.sql=select count(*) from players where username = :username",
				"wrench.duplicate.drop.sql=insert into drops values (:username)");
		sql("create table players (username varchar(64))", "create table drops (username varchar(64))", "insert into players values ('alice')");
		assertEquals("h1 http rejected user=alice", run("connect http h1 ip=10.0.0.1 query=t=alice-token"));
		assertEquals("h2 http accepted user=bob", run("connect http h2 ip=10.0.0.2 query=t=bob-token"));
		assertEquals("h3 http accepted user=bob", run("connect http h3 ip=10.0.0.3 query=t=bob-token"));
		assertEquals("alice", query("select username from drops"));
	}

	@Test
	public void failedHttpSessionsAreRedirectedToTheAuthorizationFailedVideo() throws Exception {
		// Refused clients are redirected to the URL for their kind instead of being plainly
		// rejected; the rtmp client sends no token at all.
		start("wrench.auth.failed.video.http.url=http://videos/denied.mp4", "wrench.auth.failed.video.rtmp.url=rtmp://videos/denied");
		assertEquals("h1 http redirected to http://videos/denied.mp4 user=-", run("connect http h1 ip=10.0.0.1 query=t=wrong"));
		assertEquals("h2 http accepted user=alice", run("connect http h2 ip=10.0.0.2 query=t=alice-token"));
		assertEquals("1 rtmp redirected to rtmp://videos/denied user=-", run("connect rtmp 1 ip=10.0.0.3"));
	}

	@Test
	public void chunkRequestsFromAnotherAddressOrWithAnotherTokenAreRejected() throws Exception {
		// Here only type 2 requests are held to the session's token and address; types 1 and 30
		// pass with another address or token, and a refused request rejects its whole session.
		start("wrench.http.streamer.request.check.enable=true");
		run("connect http h1 ip=10.0.0.1 query=t=alice-token");
		assertEquals("request served", run("request h1 type=2"));
		assertEquals("request served", run("request h1 type=1 ip=10.0.0.9"));
		assertEquals("request served", run("request h1 type=30 query=t=bob-token"));
		assertEquals("request refused, h1 rejected", run("request h1 type=2 query=t=bob-token"));

		run("connect http h2 ip=10.0.0.2 query=t=bob-token");
		assertEquals("request refused, h2 rejected", run("request h2 type=2 ip=10.0.0.9"));
		assertTrue(run("list").contains("h2 http rejected"));
	}
}
