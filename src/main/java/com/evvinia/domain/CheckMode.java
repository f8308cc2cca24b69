/*
 * The ways PublicModeChecker decides public mode: file existence, a SQL result, or always public.
 */
package com.evvinia.domain;

import com.evvinia.common.NotObfuscated;

public enum CheckMode implements NotObfuscated{
	file,
	sql,
	constant,
}
