/*
 * Adapts a Wowza RTMP IClient to the Connection interface, delegating each call to the client.
 * Only this implementation returns real play streams, uses the Flash version as its user agent and
 * reports isRtmp as true. Numeric ids and IPs are turned into strings by concatenating them with
 * "".
 */
package com.evvinia.domain;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.stream.IMediaStream;

import java.util.List;

/**
 * this is the most basic rtmp client
 *
 */
public class ClientConnection implements Connection {

	/**
	 * Connection over an RTMP IClient.
	 */
	private final IClient client;
	
	public ClientConnection(IClient client) {
		super();
		this.client = client;
	}

	@Override
	public String getQueryString() {
		return client.getQueryStr();
	}

	@Override
	public void reject() {
		client.rejectConnection();
	}

	@Override
	public void shutdown() {
		// Calls shutdownClient and also sets the shutdown flag; disconnect below only sets the
		// flag.
		client.shutdownClient();
		client.setShutdownClient(true);
	}

	@Override
	public void accept() {
		client.acceptConnection();
	}
	
	@Override
	public String toString() {
		return client.toString();
	}

	@Override
	public WMSProperties getProperties() {
		return client.getProperties();
	}

	@Override
	public String getId() {
		return "" + client.getClientId();
	}

	@Override
	public String getIp() {
		// A null IP becomes the text "null" rather than null.
		return "" + client.getIp();
	}

	@Override
	public long getConnectTime() {
		return client.getConnectTime();
	}

	@Override
	public double getRunningSeconds() {
		return client.getTimeRunningSeconds();
	}

	@Override
	public ElapsedTimer getElapsedTime() {
		return client.getElapsedTime();
	}

	@Override
	public int getPlayStreamCount() {
		return client.getPlayStreamCount();
	}

	@Override
	public List getPlayStreams() {
		return client.getPlayStreams();
	}

	@Override
	public String getStreamName() {
		
		List playStreams = client.getPlayStreams();
		
		// Returns null when nothing is playing; when several streams play, only the first one's
		// name is used.
		if (playStreams.isEmpty()) {
			return null;
		}
		
		IMediaStream ms0 = (IMediaStream) playStreams.get(0);
		
		return ms0.getName();
	}

	@Override
	public boolean isHttp() {
		return false;
	}

	@Override
	public String getUserAgent() {
		// The Flash version string stands in for a user agent.
		return client.getFlashVer();
	}

	@Override
	public void disconnect() {
		client.setShutdownClient(true);
	}

	@Override
	public String getReferrer() {
		return client.getReferrer();
	}

	@Override
	public boolean isRtmp() {
		return true;
	}

	@Override
	public boolean isSecure() {
		return client.isSecure();
	}

	@Override
	public IOPerformanceCounter getIoCounter() {
		return client.getMediaIOPerformanceCounter();
	}

	@Override
	public void redirect(String redirectUrl) {
		client.redirectConnection(redirectUrl);
	}

}
