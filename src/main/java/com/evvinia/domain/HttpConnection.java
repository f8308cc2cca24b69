/*
 * Adapts an HTTP streamer session to Connection. getQueryString recovers a query string carried
 * Base64-encoded in the "context" HTTP header when the URL has no usable one. getIp can prefer a
 * configured request header over the socket address. Play streams are always empty, and connect
 * time is derived from running seconds.
 */
package com.evvinia.domain;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * Connection over an HTTP streamer session.
 */
public class HttpConnection implements Connection {

	private IHTTPStreamerSession session;
	
	/**
	 * Matches a context such as "a_qAbC=.ts": any text, "_q", a run of word characters or '=', a
	 * dot, then more text; group 1 ("AbC=") is the Base64 text.
	 */
	private final Pattern tokenPattern = Pattern.compile(".+_q([\\w=]+)\\..+");
	private final Pattern mpdPattern = Pattern.compile(".+_q([\\w=]+)_mpd.m4s");
	
	/**
	 * Matches a query that consists only of a cache-busting parameter such as "_=123"; matches()
	 * requires the whole string to fit.
	 */
	private final Pattern cacheBustPattern = Pattern.compile("_=[0-9]+");
	
	private final String ipHeaderName;
	
	
	
	public HttpConnection(IHTTPStreamerSession session, String ipHeaderName) {
		super();
		this.session = session;
		this.ipHeaderName = ipHeaderName;
	}

	@Override
	public String getQueryString() {
		
		String queryString = session.getQueryStr();
		
		// Without a URL query, the token comes from the context header through tokenPattern; if
		// the header is missing or does not match, null is returned.
		if (queryString == null) {
			String streamContext = session.getHTTPHeader("context");
			if (streamContext != null) {
				Matcher m = tokenPattern.matcher(streamContext);
				if (m.matches()) {
					String base64EncodedBytes = m.group(1);
					// Decodes with the basic Base64 alphabet and the platform default charset;
					// invalid Base64 throws IllegalArgumentException.
					return new String(Base64.getDecoder().decode(base64EncodedBytes));
				}
			}
			
		}
		else if (cacheBustPattern.matcher(queryString).matches()) {
			// A query made only of "_=digits" carries no token, so mpdPattern is tried on the
			// context header. Any other query string is returned unchanged.
			String streamContext = session.getHTTPHeader("context");
			if (streamContext != null) {
				Matcher m = mpdPattern.matcher(streamContext);
				if (m.matches()) {
					String base64EncodedBytes = m.group(1);
					return new String(Base64.getDecoder().decode(base64EncodedBytes));
				}
			}
		}
		
		return queryString;
	}

	@Override
	public void reject() {
		session.rejectSession();
	}

	@Override
	public void shutdown() {
		session.shutdown();
	}

	@Override
	public void accept() {
		session.acceptSession();
	}
	
	@Override
	public String toString() {
		return session.toString();
	}

	@Override
	public WMSProperties getProperties() {
		return session.getProperties();
	}

	@Override
	public String getId() {
		return session.getSessionId();
	}

	
	// this can be fooled via the configured http header
	@Override
	public String getIp() {
		
		// An empty header name disables the override. The name is lowercased before lookup, so
		// "X-Forwarded-For" is looked up as "x-forwarded-for". A header value with text is
		// returned whole.
		if (ipHeaderName.length() > 0) {
			
			String headerValue = session.getHTTPHeader(ipHeaderName.toLowerCase());
			
			if (StringUtils.hasText(headerValue)) {
				return headerValue;
			}
		}
		
		return session.getIpAddress();
	}

	@Override
	public long getConnectTime() {
		// Example: a session running 12.5 s, read at a current time of 100000 ms, gives 87500.
		return System.currentTimeMillis() - (long) (session.getTimeRunningSeconds() * 1000);
	}

	@Override
	public double getRunningSeconds() {
		return session.getTimeRunningSeconds();
	}

	@Override
	public ElapsedTimer getElapsedTime() {
		return session.getElapsedTime();
	}

	@Override
	public int getPlayStreamCount() {
		return 0;
	}

	@Override
	public List getPlayStreams() {
		return new ArrayList<>();
	}

	@Override
	public String getStreamName() {
		return session.getStreamName();
	}

	@Override
	public boolean isHttp() {
		return true;
	}

	@Override
	public String getUserAgent() {
		return session.getUserAgent();
	}

	@Override
	public void disconnect() {
		// Disconnects by redirecting the session to a loopback URL rather than shutting it down.
		session.redirectSession("http://127.0.0.1");
	}

	@Override
	public String getReferrer() {
		return session.getReferrer();
	}

	@Override
	public boolean isRtmp() {
		return false;
	}

	@Override
	public boolean isSecure() {
		return session.isSecure();
	}

	@Override
	public IOPerformanceCounter getIoCounter() {
		return session.getIOPerformanceCounter();
	}

	@Override
	public void redirect(String redirectUrl) {
		session.redirectSession(redirectUrl);
	}

}
