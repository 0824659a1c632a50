package com.timer;

import android.app.Activity;

/**
 * The timer screen. ConnectActivity only starts it from an add tile, which none of its rows is.
 */
public class ChioceTimeActivityLIKE extends Activity {
}
