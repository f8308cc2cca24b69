// Stand-in for the streaming server's property map, so that the module builds and runs outside the server.
package com.wowza.wms.application;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WMSProperties {

    private final Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

    public Object getProperty(String key) {
        return map.get(key);
    }

    public void setProperty(String key, Object value) {
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public String getPropertyStr(String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public boolean getPropertyBoolean(String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }

    public int getPropertyInt(String key, int defaultValue) {
        return (int) getPropertyLong(key, defaultValue);
    }

    public long getPropertyLong(String key, long defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
