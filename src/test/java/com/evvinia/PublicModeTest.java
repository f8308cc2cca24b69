/*
 * Turns public mode on and off by a file or an SQL query, or keeps it on constantly. It checks who
 * may connect while it is on and who is dropped when it goes off.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Switchable public mode. */
public class PublicModeTest extends HostFixture {

	@Test
	public void publicModeByFileAcceptsAnyoneAndGoingBackToSecuredDropsTheUnverified() throws Exception {
		File flag = Files.createTempFile("wrench", ".public").toFile();
		start("wrench.monitor.period=30", "wrench.switchable.public=true", "wrench.switchable.public.check.period=1", "wrench.switchable.public.check.mode=FILE",
				"wrench.switchable.public.check.file=" + flag.getPath());
		// Gives the first file check time to find the file and turn public mode on.
		run("wait 0.3");
		assertEquals("h1 http accepted user=-", run("connect http h1 ip=10.0.0.1"));
		assertEquals("h2 http accepted user=-", run("connect http h2 ip=10.0.0.2 query=t=wrong"));
		assertEquals("h3 http accepted user=alice", run("connect http h3 ip=10.0.0.3 query=t=alice-token"));
		run("connect rtmp 1 ip=10.0.0.4");
		// Stores a value under "u" that is not a user; this rtmp client still stays accepted once
		// public mode ends.
		host.getSession("1").getProperties().setProperty("u", "not a user");

		flag.delete();
		// Deleting the file and waiting over two check periods returns the module to secured mode.
		// The unverified http sessions are rejected, while alice stays.
		run("wait 2.2");
		assertEquals("h1 http rejected user=-\nh2 http rejected user=-\nh3 http accepted user=alice\n1 rtmp accepted user=-", run("list"));
		assertEquals("h4 http rejected user=-", run("connect http h4 ip=10.0.0.4"));
	}

	@Test
	public void publicModeBySqlFollowsTheQuery() throws Exception {
		start("wrench.switchable.public.check.period=1", "wrench.switchable.public=true", "wrench.switchable.public.check.mode=sql",
				"wrench.switchable.public.check.sql=select 1 from public_apps where application = :application and appinstance = :appinstance");
		sql("create table public_apps (application varchar(64), appinstance varchar(64))");
		// The query finds no row yet, so the mode is secured; after the insert, a check pass turns
		// public mode on.
		assertEquals("h1 http rejected user=-", run("connect http h1 ip=10.0.0.1"));
		sql("insert into public_apps values ('live', '_definst_')");
		run("wait 2.2");
		assertEquals("h2 http accepted user=-", run("connect http h2 ip=10.0.0.2"));
	}

	@Test
	public void withoutACheckModePublicModeIsConstantAndAnUnresolvedClientIsNoEncoder() throws Exception {
		start("wrench.switchable.public=true", "wrench.publish.encoder.flag.check=true");
		assertEquals("h1 http accepted user=-", run("connect http h1 ip=10.0.0.1"));
		run("connect rtmp 1 ip=10.0.0.2");
		// With the encoder flag check on, a client with no resolved user is refused publishing.
		assertEquals("publish camera1 refused, 1 rejected", run("publish 1 camera1"));
	}
}
