/* Stand-in for the Tuya SDK (see README): written for this app, not the maker's code. */
package com.tuya.smart.sdk.api;

public interface ILoginCallback {
    /** homeId is the account's home, made at its first sign-in. */
    void onSuccess(long homeId);

    void onError(String code, String error);
}
