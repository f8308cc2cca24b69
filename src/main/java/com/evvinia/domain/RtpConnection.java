package com.evvinia.domain;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.rtp.model.RTPRequestStatus;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.rtp.model.RTPStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection over an RTP or RTSP session. It never reports play streams and is never secure.
 */
public class RtpConnection implements Connection {

	private RTPSession session;
	
	public RtpConnection(RTPSession session) {
		super();
		this.session = session;
	}

	@Override
	public String getQueryString() {
		return session.getQueryStr();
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

	@Override
	public String getIp() {
		return session.getIp();
	}

	@Override
	public long getConnectTime() {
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
		// Null when the session has no RTSP stream.
		return session.getRTSPStream() == null ? null : session.getRTSPStream().getStreamName();
	}

	@Override
	public boolean isHttp() {
		return false;
	}

	@Override
	public String getUserAgent() {
		return session.getUserAgent();
	}

	@Override
	public void disconnect() {
		
		// Steps run in order, and the first exception skips all later ones. It is printed to
		// standard error and not rethrown. A session without an RTSP stream skips the stream's
		// steps, and its IO session is still closed.
		RTPStream rtspStream = session.getRTSPStream();
		try {
			if (rtspStream != null) rtspStream.setRefuseIncomingUDPConnections(true);
			
			session.getIoSession().close();

			if (rtspStream != null) rtspStream.shutdown(new RTPRequestStatus());
			session.setRedirectSession(true);
			session.setRedirectSessionURL("http://localhost");
		} catch (Exception e) {
			e.printStackTrace();
		}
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
		return false;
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
