package com.evvinia.wrench.ui;

import com.evvinia.common.HasApplication;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.logging.WMSLogger;

import java.util.HashMap;
import java.util.Map;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Checks the posted username and password against the application's wrench.ui.username and
 * wrench.ui.password. With either of them unset or empty no login passes. A passing login puts the username
 * into the session, which the filter of every other /wrench page asks for.
 */
public class LoginRoute implements Route {

	private final HasApplication applicationProvider;
	private final WMSLogger logger;

	public LoginRoute(HasApplication applicationProvider, WMSLogger logger) {
		this.applicationProvider = applicationProvider;
		this.logger = logger;
	}

	@Override
	public Object handle(Request request, Response response) {
		WMSProperties properties = applicationProvider.getApplication().getProperties();
		String expectedUsername = properties.getPropertyStr("wrench.ui.username", "");
		String expectedPassword = properties.getPropertyStr("wrench.ui.password", "");
		String username = request.queryParams("username");

		boolean success = !expectedUsername.isEmpty() && !expectedPassword.isEmpty()
				&& expectedUsername.equals(username) && expectedPassword.equals(request.queryParams("password"));
		if (success) {
			request.session(true).attribute("username", username);
			logger.info("User " + username + " logged in to Wrench UI");
		} else {
			logger.warn("Failed Wrench UI login attempt with username " + username);
			response.status(401);
		}

		Map<String, Object> result = new HashMap<>();
		result.put("success", success);
		return result;
	}
}
