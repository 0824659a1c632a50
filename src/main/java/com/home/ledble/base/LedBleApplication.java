/*
 * Stores itself in a static field when the process starts and initializes the Tuya home SDK, so
 * getApp returns null until onCreate has run.
 */
package com.home.ledble.base;

import android.app.Application;

import com.tuya.smart.home.sdk.TuyaHomeSdk;

/**
 * Holds the signed-in state that the sign-in screens set: the home id and the sign-in flag.
 */
public class LedBleApplication extends Application {

    private static LedBleApplication app;
    /**
     * Stays 0 until a sign-in callback stores a home id; MainActivity reads it to find the devices
     * to send commands to.
     */
    private long tuyaHomeId;
    private boolean tuyaTouristLoginState;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        TuyaHomeSdk.init(this);
    }

    public static LedBleApplication getApp() {
        return app;
    }

    public long getTuyaHomeId() {
        return tuyaHomeId;
    }

    public void setTuyaHomeId(long tuyaHomeId) {
        this.tuyaHomeId = tuyaHomeId;
    }

    public boolean getTuyaTouristLoginState() {
        return tuyaTouristLoginState;
    }

    public void setTuyaTouristLoginState(boolean tuyaTouristLoginState) {
        this.tuyaTouristLoginState = tuyaTouristLoginState;
    }
}
