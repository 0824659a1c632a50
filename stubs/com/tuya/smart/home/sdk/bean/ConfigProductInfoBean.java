/* Stand-in for the Tuya SDK (see README): written for this app, not the maker's code. */
package com.tuya.smart.home.sdk.bean;

public class ConfigProductInfoBean {
    private final String name;

    public ConfigProductInfoBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
