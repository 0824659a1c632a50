/*
 * Base screen that gives its subclasses static access to the running LedBleApplication.
 */
package com.home.ledble.base;

import android.app.Activity;

public class LedBleActivity extends Activity {

    public static LedBleApplication getBaseApp() {
        return LedBleApplication.getApp();
    }
}
