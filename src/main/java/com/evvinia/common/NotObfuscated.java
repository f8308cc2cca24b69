package com.evvinia.common;

/**
 * Marker for the types whose names must survive obfuscation: they are read by reflection, by name or
 * from outside the module.
 */
public interface NotObfuscated {
}
