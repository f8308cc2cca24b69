/*
 * Supplies an IApplication on request; LoginRoute reads its properties through it.
 */
package com.evvinia.common;

import com.wowza.wms.application.IApplication;

public interface HasApplication {

	IApplication getApplication();
}
