// Stand-in for the streaming server's list of AMF call parameters (0: command, 1: transaction, 2: null, 3: stream).
package com.wowza.wms.amf;

import java.util.ArrayList;
import java.util.Arrays;

public class AMFDataList extends ArrayList<Object> {

    public AMFDataList(Object... values) {
        super(Arrays.asList(values));
    }

    public String getString(int index) {
        Object value = index < size() ? get(index) : null;
        return value == null ? null : value.toString();
    }
}
