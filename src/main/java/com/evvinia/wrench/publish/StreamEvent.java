package com.evvinia.wrench.publish;

import com.evvinia.common.NotObfuscated;

/**
 * The events posted to the webservices, by name.
 */
public enum StreamEvent implements NotObfuscated {
	Publish,
	Unpublish,
	Play,
	Pause,
	PauseRaw,
	Stop,
	Disconnect,
	LimitExceed,
	AuthorizationRepeated,
	PpmUpdate,
}
