package com.pelvolor.activity;

import android.os.Bundle;
import android.util.Log;

import com.home.ledble.base.LedBleActivity;
import com.home.ledble.base.LedBleApplication;
import com.pelvolor.fragment.BrightFragment;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.json.JSONObject;

import java.util.Collections;

/**
 * The launcher: shows BrightFragment and sends its commands as data points (DPs) to every device
 * of the current home.
 */
public class MainActivity extends LedBleActivity {

	private static final String TAG = "MainActivity";

	public boolean isLightOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new BrightFragment()).commit();
		}
	}

	public void turnOn() {
		publish("1", true);
	}

	public void turnOff() {
		publish("1", false);
	}

	public void open() {
		publish("2", true);
	}

	public void close() {
		publish("2", false);
	}

	/**
	 * Channel types 1, 2 and 3 are DPs "3", "4" and "5".
	 */
	public void setSmartBrightness(int brightness, int type) {
		publish(String.valueOf(type + 2), brightness);
	}

	public void setRgb(int r, int g, int b) {
		publish("6", String.format("%02x%02x%02x", r, g, b));
	}

	/**
	 * With no home, or a home with no device, nothing is sent.
	 */
	private void publish(String dp, Object value) {
		String dps = new JSONObject(Collections.singletonMap(dp, value)).toString();
		long homeId = LedBleApplication.getApp().getTuyaHomeId();
		for (DeviceBean device : TuyaHomeSdk.getDataInstance().getHomeDeviceList(homeId)) {
			TuyaHomeSdk.newDeviceInstance(device.getDevId()).publishDps(dps, new IResultCallback() {
				@Override
				public void onError(String code, String error) {
					Log.e(TAG, "publishDps " + dps + ": " + error);
				}

				@Override
				public void onSuccess() {
				}
			});
		}
	}
}
