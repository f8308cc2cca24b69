/*
 * Subclasses call start, which rebuilds the tokens table, lays the given wrench.* properties over
 * fixed database settings, copies the example live application into a fresh temp folder and starts
 * StandInHost on it. run then passes command lines to the host and returns its answer. sql and
 * query reach the same H2 database directly, WebService records bodies posted to a local port, and
 * stopHost stops the host after every test.
 */
package com.evvinia;

import com.sun.net.httpserver.HttpServer;
import com.wowza.wms.server.StandInHost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;

/**
 * Starts the module in the stand-in host as the server does, with an H2 database in memory holding
 * the tokens of alice, bob and carol (md5 hashed; carol is an encoder), and webservices on 127.0.0.1.
 */
public abstract class HostFixture {

	/**
	 * Shared across instances so that each fixture gets its own numbered database name.
	 */
	private static final AtomicInteger databases = new AtomicInteger();

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the short connections that sql
	 * and query open and close.
	 */
	protected final String dbUrl = "jdbc:h2:mem:wrench" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
	protected StandInHost host;
	protected File applicationXml;

	/** The module started with the database and these wrench.* properties, as "key=value". */
	protected StandInHost start(String... properties) throws Exception {
		// The tokens table is recreated on each start, so a test that changes tokens must do it
		// after start.
		sql("drop table if exists tokens", "create table tokens (token varchar(128), username varchar(64), ip varchar(64), created bigint,"
				+ " encoder boolean default false, bitratelimit int)",
			"insert into tokens (token, username) values ('488acc84a004607be44cb07c5c8e8f38', 'alice'), ('d6509f8f565f46bb49d21c5a5755f82a', 'bob')",
			"insert into tokens (token, username, encoder) values ('60df37f68b93649a10aa27984d0c1985', 'carol', true)");
		Map<String, String> map = new LinkedHashMap<>();
		map.put("wrench.db.driver", "org.h2.Driver");
		map.put("wrench.db.url", dbUrl);
		map.put("wrench.db.user", "sa");
		// Tokens are looked up through :hashedtoken, and created is aliased to "timestamp" in the
		// result.
		map.put("wrench.token.resolver.sql", "select username, ip, created as \"timestamp\", encoder, bitratelimit from tokens where token = :hashedtoken");
		// Given properties are put after the defaults, so the same key overrides a default; each
		// one splits at its first '=', and one without '=' throws from substring(0, -1).
		for (String property : properties) {
			int eq = property.indexOf('=');
			map.put(property.substring(0, eq), property.substring(eq + 1));
		}
		// The application folder is named live inside a new temp directory; both files are copied
		// from example/live, relative to the working directory.
		File folder = new File(Files.createTempDirectory("wrench").toFile(), "live");
		new File(folder, "content").mkdirs();
		Files.copy(new File("example/live/content/medialist.smil").toPath(), new File(folder, "content/medialist.smil").toPath());
		applicationXml = new File(folder, "Application.xml");
		Files.copy(new File("example/live/Application.xml").toPath(), applicationXml.toPath());
		host = new StandInHost(applicationXml, map);
		host.start();
		return host;
	}

	protected String run(String command) {
		return host.execute(command);
	}

	@After
	public void stopHost() {
		if (host != null) host.stop();
	}

	protected void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(dbUrl, "sa", ""); Statement s = c.createStatement()) {
			for (String statement : statements) s.execute(statement);
		}
	}

	/** The first column of the query's rows, joined by commas. */
	protected String query(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(dbUrl, "sa", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
		}
		return sb.toString();
	}

	/** A webservice on 127.0.0.1 that keeps the bodies posted to it and answers with reply and status. */
	public static class WebService implements AutoCloseable {

		private final HttpServer server;
		private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
		/**
		 * volatile because the server thread reads reply and status while the test thread sets
		 * them.
		 */
		public volatile String reply = "{}";
		public volatile int status = 200;

		public WebService() throws IOException {
			// Port 0 lets the system choose a free port, which url() reports.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				try (InputStream in = exchange.getRequestBody()) {
					bodies.add(new String(readAll(in), "UTF-8"));
				}
				byte[] answer = reply.getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(status, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			});
			server.start();
		}

		public String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}

		/** The next body posted, waiting up to 5 seconds; null when none came. */
		public String next() throws InterruptedException {
			return bodies.poll(5, TimeUnit.SECONDS);
		}

		/**
		 * Waits half a second; a body that arrives in that time is taken off the queue, and a
		 * later one is missed.
		 */
		public boolean nothingPosted() throws InterruptedException {
			return bodies.poll(500, TimeUnit.MILLISECONDS) == null;
		}

		@Override
		public void close() {
			server.stop(0);
		}

		private static byte[] readAll(InputStream in) throws IOException {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
