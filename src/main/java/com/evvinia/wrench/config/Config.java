package com.evvinia.wrench.config;

import com.evvinia.wrench.ui.ConfigGroups;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a Configuration field: the Application.xml property it is read from and saved to, and how
 * the web UI shows it. visibleExpr is a script expression over the other settings' values, v('key').
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Config {

	String configKey();

	String label() default "";

	String help() default "";

	String defaultValue() default "";

	WidgetType widgetType() default WidgetType.TEXTBOX;

	ConfigGroups group() default ConfigGroups.Miscellaneous;

	/** Comma separated choices of a SELECT. */
	String options() default "";

	String visibleExpr() default "";

	String since() default "";

	String example() default "";
}
