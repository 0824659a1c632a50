package com.leddmx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.home.ledble.activity.wifi.ConnectActivity;
import com.home.ledble.activity.wifi.login.ExperienceActivity;
import com.home.ledble.base.LedBleApplication;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the way to the screen under test. */
final class Flows {

    static final String SSID = "HomeNet";

    /** The phone is on the Wi-Fi HomeNet. */
    static void wifiOn() {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void signInAsTourist() {
        Robolectric.buildActivity(ExperienceActivity.class).setup();
        idle(0);
    }

    static List<DeviceBean> devicesOfHome() {
        return TuyaHomeSdk.getDataInstance().getHomeDeviceList(LedBleApplication.getApp().getTuyaHomeId());
    }

    /** On a started ConnectActivity: the Wi-Fi tab, the box ticked, Next, the password, Next. */
    static void connectByEz(ConnectActivity activity) {
        ((com.dld.view.SegmentedControlView) activity.findViewById(R.id.scv2)).getChildAt(1).performClick();
        activity.findViewById(R.id.checkBoxSelectWiFi).performClick();
        activity.findViewById(R.id.tv_NextWiFi).performClick();
        ((EditText) activity.findViewById(R.id.et_password)).setText("secret");
        activity.findViewById(R.id.tv_inputWiFiInfoNext).performClick();
    }

    /** Signs in as a tourist and pairs the lamp waiting in ez mode, as the pairing screen does. */
    static void signInAndPairLamp() {
        wifiOn();
        signInAsTourist();
        connectByEz(Robolectric.buildActivity(ConnectActivity.class).setup().get());
        idle(2000);
    }
}
