/*
 * Drives the MediaList HTTP provider through the fixture's run commands and checks each rendition
 * of one SMIL file, the query-based form, the cross-domain policy and the requests answered with a
 * bare 404.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MediaList HTTP provider, as the host binds it. */
public class MediaListProviderTest extends HostFixture {

	@Test
	public void renditionsOfTheSmilFileComeBackInTheAskedFormat() throws Exception {
		start();
		// The path is application/instance/smil:name/format, and a query is needed: the same path
		// with no query gives 404 in the test below.
		String smil = run("get live/_definst_/smil:medialist.smil/medialist.smil?t=abc");
		assertTrue(smil, smil.startsWith("HTTP 200\n<smil>") && smil.contains("<video src=\"mp4:sample_720p.mp4\" system-bitrate=\"2500000\" width=\"1280\" height=\"720\"/>"));

		String jw = run("get live/_definst_/smil:medialist.smil/jwplayer.smil?t=abc");
		// The base of jwplayer.smil is built from localhost:1935, the application and the
		// instance, with the request's query appended.
		assertTrue(jw, jw.contains("<meta base=\"rtmp://localhost:1935/live/_definst_?t=abc\" />")
				&& jw.contains("<video src=\"mp4:sample_360p.mp4\" system-bitrate=\"800000\" width=\"640\" height=\"360\"/>"));

		// With no instance in the path, _definst_ is used. The domain and protocol parameters
		// replace the host and scheme in the streamer URL, whose query comes back XML-escaped.
		String rss = run("get live/smil:medialist.smil/jwplayer.rss?t=a&domain=cdn.example&protocol=rtmps");
		assertTrue(rss, rss.contains("<jwplayer:streamer>rtmps://cdn.example/live/_definst_?t=a&amp;domain=cdn.example&amp;protocol=rtmps</jwplayer:streamer>")
				&& rss.contains("<media:content url=\"mp4:sample_1080p.mp4\" bitrate=\"4500\" width=\"1920\" height=\"1080\"/>"));

		// The streamname parameter is left out of the RTMP baseURL.
		String f4m = run("get live/_definst_/smil:medialist.smil/manifest-rtmp.f4m?streamname=ignored");
		// The F4M bitrate of 2500 for 720p is the SMIL system-bitrate of 2500000 divided by 1000.
		assertTrue(f4m, f4m.contains("<baseURL>rtmp://localhost:1935/live/_definst_</baseURL>")
				&& f4m.contains("<media url=\"mp4:sample_720p.mp4\" bitrate=\"2500\" width=\"1280\" height=\"720\"/>"));

		// The same list is reached by naming stream, application and format as query parameters.
		String byQuery = run("get medialist?streamname=smil:medialist.smil&application=live/_definst_&format=f4m.rtmp");
		assertTrue(byQuery, byQuery.contains("<id>medialist.smil</id>"));

		assertTrue(run("get crossdomain.xml?x=1").contains("<cross-domain-policy>"));
		assertTrue(run("get crossdomain.xml").contains("<cross-domain-policy>"));
	}

	@Test
	public void whatCannotBeResolvedToAMediaListIsA404() throws Exception {
		start();
		// Each request here lacks a query, stream name or format, names an unknown application,
		// instance or file, or names a non-SMIL stream.
		assertEquals("HTTP 404", run("get live/_definst_/smil:medialist.smil/medialist.smil"));
		assertEquals("HTTP 404", run("get medialist?format=smil"));
		assertEquals("HTTP 404", run("get medialist?streamname=smil:medialist.smil"));
		assertEquals("HTTP 404", run("get vod/_definst_/smil:medialist.smil/medialist.smil?t=a"));
		assertEquals("HTTP 404", run("get live/other/smil:medialist.smil/medialist.smil?t=a"));
		assertEquals("HTTP 404", run("get live/_definst_/mp4:video.mp4/medialist.smil?t=a"));
		assertEquals("HTTP 404", run("get live/_definst_/smil:missing.smil/medialist.smil?t=a"));
	}
}
