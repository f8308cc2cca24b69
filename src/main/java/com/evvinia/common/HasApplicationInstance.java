/*
 * Supplies an IApplicationInstance on request to whoever holds an implementation.
 */
package com.evvinia.common;

import com.wowza.wms.application.IApplicationInstance;

public interface HasApplicationInstance {

	IApplicationInstance getApplicationInstance();
}
