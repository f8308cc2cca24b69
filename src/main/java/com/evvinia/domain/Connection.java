/*
 * Lets PublicModeChecker and ClientAttributes read properties from, accept, reject, shut down,
 * disconnect or redirect any kind of session in the same way. Implementations differ in detail:
 * the HTTP implementation reports no play streams and derives its connect time from running
 * seconds.
 */
package com.evvinia.domain;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;

import java.util.List;

/**
 * Common view of RTMP clients, HTTP streamer sessions and RTP sessions.
 */
public interface Connection {

	public String getQueryString();

	public void reject();

	public void shutdown();

	public void accept();

	/**
	 * ClientAttributes keeps its per-connection state in this object, so its values persist only
	 * if the same properties object is returned for a given connection.
	 */
	public WMSProperties getProperties();

	public String getId();

	public String getIp();

	public long getConnectTime();

	public double getRunningSeconds();

	public ElapsedTimer getElapsedTime();

	public int getPlayStreamCount();
	
	public List getPlayStreams();

	public String getStreamName();

	public boolean isHttp();

	public String getUserAgent();

	public void disconnect();

	public String getReferrer();

	public boolean isRtmp();

	public boolean isSecure();

	public IOPerformanceCounter getIoCounter();

	public void redirect(String redirectUrl);
}
