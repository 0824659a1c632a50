/* Stand-in for the Tuya SDK (see README): written for this app, not the maker's code. */
package com.tuya.smart.sdk.api;

public interface ITuyaDevice {
    /** dps is a JSON object of DP id to value, such as {"1":true}. */
    void publishDps(String dps, IResultCallback callback);
}
