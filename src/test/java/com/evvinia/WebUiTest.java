/*
 * Starts the module with its web UI on a free port and drives it with HttpURLConnection, keeping
 * the session cookie in a default CookieManager. Each http call stores the status and the Location
 * header in fields for the asserts that follow. The tests cover login and logout, reading and
 * changing live settings, export and saving of Application.xml with its backup, the session list
 * and kicks, and the switches that drop or block login.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;

/** The web UI, with the settings, sessions and the Application.xml it works on. */
public class WebUiTest extends HostFixture {

	private int port;
	/**
	 * Status of the last response; it stays 0 until a response arrives, and startUi's polling loop
	 * relies on that.
	 */
	private int status;
	private String location;

	private void startUi(String... properties) throws Exception {
		// Binding port 0 gets a free port from the OS, and the socket is closed before the module
		// binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The four UI settings go first, and the caller's properties follow them.
		String[] all = new String[properties.length + 4];
		System.arraycopy(properties, 0, all, 4, properties.length);
		all[0] = "wrench.ui.enabled=true";
		all[1] = "wrench.ui.port=" + port;
		all[2] = "wrench.ui.username=admin";
		all[3] = "wrench.ui.password=secret";
		start(all);
		CookieHandler.setDefault(new CookieManager());
		// Polls up to 100 times, 100 ms apart, until the UI answers; an IOException means it is
		// not listening yet.
		for (int i = 0; i < 100 && status == 0; i++) {
			try {
				http("GET", "/wrench/login", null);
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	private String http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so a 302 and its Location reach the test.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		status = c.getResponseCode();
		location = c.getHeaderField("Location");
		// Bodies of 4xx and 5xx responses come from the error stream, which may be null.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		if (in == null) return "";
		// The \A delimiter makes the whole body one token.
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	@Test
	public void uiLogsInShowsAndChangesTheLiveConfigurationSavesListsAndKicks() throws Exception {
		startUi("wrench.logging.verbose=false", "wrench.duplicate.check.sql=select 1", "wrench.duplicate.drop.sql=select 2",
				"wrench.user.agent.whitelist=Good.*", "wrench.user.agent.blacklist=.*Bad.*");
		run("connect http h1 ip=10.0.0.1 query=t=alice-token stream=news agent=Good/1");
		run("connect rtmp 1 ip=10.0.0.2 query=t=bob-token agent=Good/1");

		http("GET", "/wrench/main", null);
		assertEquals(302, status);
		assertTrue(location, location.endsWith("/wrench/login"));
		http("GET", "/wrench/config", null);
		assertEquals(302, status);
		http("POST", "/wrench/login", "username=admin&password=wrong");
		assertEquals(401, status);
		// The right password returns this JSON and starts the session the pages below need.
		assertEquals("{\"success\":true}", http("POST", "/wrench/login", "username=admin&password=secret"));

		String main = http("GET", "/wrench/main", null);
		assertTrue(main.contains("Database Settings") && main.contains("Pay Per View or Minute") && main.contains("wrench.ppm.update.sql"));
		String config = http("GET", "/wrench/config", null);
		// The config JSON names settings with underscores in place of dots, while the POST below
		// takes dotted names.
		assertTrue(config, config.contains("\"wrench_logging_verbose\":false") && config.contains("\"wrench_duplicate_limit\":1"));
		assertTrue(http("GET", "/wrench/dashboard/summary", null).startsWith("{\"applicationName\":\"live\",\"applicationInstanceName\":\"_definst_\""));

		config = http("POST", "/wrench/config", "{\"wrench.duplicate.limit\":2,\"wrench.duplicate.check\":true,\"wrench.encoder.token\":\"ui-secret\"}");
		assertTrue(config, config.contains("\"wrench_duplicate_limit\":2") && config.contains("\"wrench_duplicate_check\":true"));
		// The changed encoder token works at once; the replace only renames the client id in the
		// result.
		assertEquals("e1 rtmp accepted user=encoder", run("connect rtmp 3 ip=10.0.0.3 query=t=ui-secret").replace("3 rtmp", "e1 rtmp"));
		http("POST", "/wrench/config", "{\"wrench.bypass.ip\":\"10.0.0.0/8\"}");
		// The UI answers 500 to this bypass value.
		assertEquals(500, status);

		String xml = http("GET", "/wrench/export/xml", null);
		assertTrue(xml, xml.contains("<Name>wrench.duplicate.check.sql</Name>\n  <Value>select 1</Value>")
				&& xml.contains("<Name>wrench.duplicate.drop.sql</Name>\n  <Value>select 2</Value>")
				&& xml.contains("<Name>wrench.encoder.token</Name>\n  <Value>ui-secret</Value>")
				&& xml.contains("<Name>wrench.user.agent.whitelist</Name>\n  <Value>Good.*</Value>")
				&& xml.contains("<Name>wrench.user.agent.blacklist</Name>\n  <Value>.*Bad.*</Value>"));

		// A minimized save keeps the changed limit and the UI username, leaves out
		// ppv.grace.period, db.pass and server.logical.name, and leaves exactly one
		// Application.xml backup ending in .bak.
		assertEquals("\"OK\"", http("POST", "/wrench/save?minimize=true", null));
		String saved = new String(Files.readAllBytes(applicationXml.toPath()), "UTF-8");
		assertTrue(saved.contains("<Name>wrench.duplicate.limit</Name>\n                <Value>2</Value>")
				&& saved.contains("<Name>wrench.ui.username</Name>") && !saved.contains("wrench.ppv.grace.period")
				&& !saved.contains("wrench.db.pass") && !saved.contains("wrench.server.logical.name"));
		File[] backups = applicationXml.getParentFile().listFiles((dir, name) -> name.startsWith("Application.xml.") && name.endsWith(".bak"));
		assertEquals(1, backups.length);
		// A full save writes ppv.grace.period as well.
		http("POST", "/wrench/save?minimize=false", null);
		assertTrue(new String(Files.readAllBytes(applicationXml.toPath()), "UTF-8").contains("<Name>wrench.ppv.grace.period</Name>"));

		run("wait 0.5");
		String sessions = http("GET", "/wrench/manage/sessions", null);
		assertTrue(sessions, sessions.contains("\"sessionid\":\"h1\"") && sessions.contains("\"username\":\"alice\"") && sessions.contains("\"username\":\"bob\""));
		java.util.regex.Matcher h1 = java.util.regex.Pattern.compile("\"connecttime\":(\\d+),\"sessionid\":\"h1\",\"elapsedtime\":([0-9.]+)").matcher(sessions);
		assertTrue(sessions, h1.find());
		// connecttime in milliseconds plus elapsedtime times 1000 must land within 200 ms of now.
		assertEquals(System.currentTimeMillis(), Long.parseLong(h1.group(1)) + Double.parseDouble(h1.group(2)) * 1000, 200);
		assertTrue(http("GET", "/wrench/manage", null).contains("/wrench/manage/sessions"));
		// Kicking alice rejects her session h1 and leaves bob's untouched.
		assertEquals("{\"kickCount\":1,\"username\":\"alice\"}", http("GET", "/wrench/manage/kick/alice", null));
		assertTrue(run("list").startsWith("h1 http rejected user=alice\n1 rtmp accepted user=bob"));

		http("GET", "/wrench/logout", null);
		assertTrue(location, location.contains("/wrench/login"));
		http("GET", "/wrench/main", null);
		// After logout, the session no longer opens pages.
		assertEquals(302, status);
	}

	@Test
	public void withoutRestApiAuthenticationNoLoginIsAsked() throws Exception {
		startUi("wrench.rest.api.authentication=false");
		// With REST API authentication off, config is served without a login.
		assertTrue(http("GET", "/wrench/config", null).contains("\"wrench_ui_enabled\":true"));
		assertEquals(200, status);
		applicationXml.delete();
		http("POST", "/wrench/save", null);
		// Saving fails with 500 once Application.xml is gone.
		assertEquals(500, status);
	}

	@Test
	public void withNoUiCredentialsSetNoLoginPasses() throws Exception {
		startUi("wrench.ui.username=", "wrench.ui.password=");
		http("POST", "/wrench/login", "username=&password=");
		// Empty UI credentials refuse even an empty login.
		assertEquals(401, status);
	}
}
