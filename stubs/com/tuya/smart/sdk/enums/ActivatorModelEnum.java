/* Stand-in for the Tuya SDK (see README): written for this app, not the maker's code. */
package com.tuya.smart.sdk.enums;

public enum ActivatorModelEnum {
    TY_EZ("ez"), TY_AP("ap");

    /** The mode, as stubs/lamps.properties names it, in which a lamp waits for this activator. */
    public final String mode;

    ActivatorModelEnum(String mode) {
        this.mode = mode;
    }
}
