/*
 * Builds the settings page model by reflecting over Configuration's declared fields. Each field
 * that carries @Config becomes a map of key, label, help, widget, options and visibleExpr, filed
 * under its group's title.
 */
package com.evvinia.wrench.ui;

import com.evvinia.domain.Configuration;
import com.evvinia.wrench.config.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.TemplateViewRoute;

/**
 * The settings page: Configuration's annotated fields grouped by ConfigGroups. The page loads the
 * values from GET /wrench/config.
 */
public class MainViewRoute implements TemplateViewRoute {

	@Override
	public ModelAndView handle(Request request, Response response) {
		// Every group is put in first, in ConfigGroups order, and a LinkedHashMap keeps that
		// order, so empty groups still reach the page.
		Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
		for (ConfigGroups group : ConfigGroups.values()) {
			groups.put(title(group), new ArrayList<Map<String, Object>>());
		}
		// getDeclaredFields promises no order, so settings inside a group may not follow the order
		// of the source.
		for (Field field : Configuration.class.getDeclaredFields()) {
			Config config = field.getAnnotation(Config.class);
			if (config != null) {
				Map<String, Object> setting = new HashMap<>();
				setting.put("key", config.configKey());
				setting.put("label", config.label());
				setting.put("help", config.help() + (config.example().isEmpty() ? "" : " Example: " + config.example()));
				setting.put("widget", config.widgetType().name());
				// The -1 limit keeps trailing empty entries: "a,b," gives three choices, and an
				// empty options string gives one empty choice.
				setting.put("options", Arrays.asList(config.options().split(",", -1)));
				setting.put("visibleExpr", config.visibleExpr());
				groups.get(title(config.group())).add(setting);
			}
		}

		Map<String, Object> model = new HashMap<>();
		model.put("groups", groups);
		return new ModelAndView(model, "main");
	}

	/** "Pay_Per_View_or_Minute" is shown as "Pay Per View or Minute". */
	private static String title(ConfigGroups group) {
		return group.name().replace('_', ' ');
	}
}
