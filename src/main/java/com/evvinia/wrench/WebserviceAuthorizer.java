package com.evvinia.wrench;

import com.evvinia.domain.Connection;
import com.evvinia.wrench.publish.StreamEvent;

public interface WebserviceAuthorizer {

	boolean onConnectWebserviceAuthorization(String applicationName, String applicationInstance, String streamName,
			String userName, StreamEvent event, String queryString, Connection connection);

}
