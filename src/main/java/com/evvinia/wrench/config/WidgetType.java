package com.evvinia.wrench.config;

import com.evvinia.common.NotObfuscated;

/**
 * The input that the web UI shows for a setting.
 */
public enum WidgetType implements NotObfuscated {
	TEXTBOX,
	SELECT,
	CHECKBOX,
	NUMERIC,
}
