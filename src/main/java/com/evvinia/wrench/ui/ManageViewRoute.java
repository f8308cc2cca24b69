package com.evvinia.wrench.ui;

import java.util.HashMap;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.TemplateViewRoute;

/**
 * The sessions page; it loads the sessions from GET /wrench/manage/sessions.
 */
public class ManageViewRoute implements TemplateViewRoute {

	@Override
	public ModelAndView handle(Request request, Response response) {
		return new ModelAndView(new HashMap<String, Object>(), "manage");
	}
}
