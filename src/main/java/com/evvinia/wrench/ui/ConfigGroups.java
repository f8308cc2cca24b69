package com.evvinia.wrench.ui;

import com.evvinia.common.NotObfuscated;

/**
 * The groups the web UI shows the settings in, in this order.
 */
public enum ConfigGroups implements NotObfuscated {
	Database_Settings,
	Token_Settings,
	Token_Checking,
	Lifecycle_Hooks,
	Switchable_Public_Mode,
	Pay_Per_View_or_Minute,
	Miscellaneous,
}
