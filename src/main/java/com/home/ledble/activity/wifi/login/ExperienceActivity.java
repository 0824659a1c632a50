package com.home.ledble.activity.wifi.login;

import android.os.Bundle;

import com.home.ledble.base.LedBleActivity;
import com.login.LogInActivity;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

/**
 * Signs in as a tourist, without an account, and closes once signed in.
 */
public class ExperienceActivity extends LedBleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TuyaHomeSdk.getUserInstance().touristLogin(LogInActivity.signedIn(this));
    }
}
