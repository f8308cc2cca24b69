package com.evvinia.wrench;

/**
 * Empty placeholder class.
 */
class PlaceholderHolder {

}
