/*
 * Contract for deciding whether a client may proceed, given its user, stream, token, IP and event
 * type.
 */
package com.evvinia.wrench;

import com.evvinia.domain.Connection;
import com.evvinia.wrench.publish.StreamEvent;

public interface WebserviceAuthorizer {

	boolean onConnectWebserviceAuthorization(String username, String streamName, String token,
			String ip, StreamEvent type, String clientId, Connection connection);

}
