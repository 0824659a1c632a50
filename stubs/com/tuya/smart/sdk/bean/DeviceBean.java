/* Stand-in for the Tuya SDK (see README): written for this app, not the maker's code. */
package com.tuya.smart.sdk.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * A lamp added to a home, with the last value published to each of its DPs.
 */
public class DeviceBean {
    private final String devId;
    private final Map<String, Object> dps = new HashMap<>();

    public DeviceBean(String devId) {
        this.devId = devId;
    }

    public String getDevId() {
        return devId;
    }

    public Map<String, Object> getDps() {
        return dps;
    }
}
