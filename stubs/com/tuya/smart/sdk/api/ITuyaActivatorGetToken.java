/* Stand-in for the Tuya SDK (see README): written for this app, not the maker's code. */
package com.tuya.smart.sdk.api;

public interface ITuyaActivatorGetToken {
    void onSuccess(String token);

    void onFailure(String code, String message);
}
