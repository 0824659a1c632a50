/* Stand-in for the Tuya SDK and its cloud (see README): written for this app, not the maker's code.
 * The cloud lives in memory from init() on; the nearby lamps and product names come from
 * stubs/lamps.properties, or the file that the system property tuya.lamps names. */
package com.tuya.smart.home.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.home.sdk.bean.ConfigProductInfoBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.sdk.api.ILoginCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class TuyaHomeSdk {

    private static final String TAG = "TuyaHomeSdk";
    /** How long a lamp takes to join the network and the home. */
    private static final long PAIR_MS = 1000;
    /** The tourist's account: an empty name, which no account sign-in accepts. */
    private static final String TOURIST = "";

    private static Handler main;
    private static long lastId;
    private static final Map<String, Long> homeOfAccount = new HashMap<>();
    private static final Map<Long, List<DeviceBean>> devicesOfHome = new HashMap<>();
    private static final Map<String, Long> homeOfToken = new HashMap<>();
    private static final List<ScanDeviceBean> waitingLamps = new ArrayList<>();
    private static final Map<String, String> productNames = new HashMap<>();
    /** The BLE scan running, and the BLE configurations pending by lamp uuid. */
    private static Runnable scan;
    private static final Map<String, Runnable> configs = new HashMap<>();

    /**
     * Starts an empty cloud and reads the nearby lamps. Lines of the file:
     * lamp.UUID=MAC,PRODUCT_ID,MODE (MODE is ble, ez or ap) and product.PRODUCT_ID=NAME.
     */
    public static void init(Application application) {
        main = new Handler(Looper.getMainLooper());
        lastId = 0;
        homeOfAccount.clear();
        devicesOfHome.clear();
        homeOfToken.clear();
        waitingLamps.clear();
        productNames.clear();
        scan = null;
        configs.clear();
        Properties lamps = new Properties();
        String file = System.getProperty("tuya.lamps", "stubs/lamps.properties");
        try (Reader reader = new FileReader(file)) {
            lamps.load(reader);
        } catch (IOException e) {
            Log.w(TAG, "no lamps: " + e);
        }
        for (String key : lamps.stringPropertyNames()) {
            String value = lamps.getProperty(key).trim();
            if (key.startsWith("lamp.")) {
                String[] lamp = value.split("\\s*,\\s*");
                waitingLamps.add(new ScanDeviceBean(key.substring(5), lamp[0], lamp[1], lamp[2]));
            } else if (key.startsWith("product.")) {
                productNames.put(key.substring(8), value);
            }
        }
    }

    public static User getUserInstance() {
        return new User();
    }

    public static Activators getActivatorInstance() {
        return new Activators();
    }

    public static BleOperator getBleOperator() {
        return new BleOperator();
    }

    public static BleManager getBleManager() {
        return new BleManager();
    }

    public static HomeData getDataInstance() {
        return new HomeData();
    }

    public static ITuyaDevice newDeviceInstance(final String devId) {
        return new ITuyaDevice() {
            @Override
            public void publishDps(final String dps, final IResultCallback callback) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceBean device = findDevice(devId);
                        if (device == null) {
                            callback.onError("DEVICE_NOT_EXIST", "no device " + devId);
                            return;
                        }
                        try {
                            JSONObject values = new JSONObject(dps);
                            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                                String dp = it.next();
                                device.getDps().put(dp, values.get(dp));
                            }
                        } catch (JSONException e) {
                            callback.onError("INVALID_DPS", e.getMessage());
                            return;
                        }
                        Log.i(TAG, devId + " <- " + dps);
                        callback.onSuccess();
                    }
                });
            }
        };
    }

    private static DeviceBean findDevice(String devId) {
        for (List<DeviceBean> devices : devicesOfHome.values()) {
            for (DeviceBean device : devices) {
                if (device.getDevId().equals(devId)) {
                    return device;
                }
            }
        }
        return null;
    }

    /** The first lamp waiting in that mode (and with that uuid, unless it is null). */
    private static ScanDeviceBean waitingLamp(String mode, String uuid) {
        for (ScanDeviceBean lamp : waitingLamps) {
            if (lamp.getConfigType().equals(mode) && (uuid == null || lamp.getUuid().equals(uuid))) {
                return lamp;
            }
        }
        return null;
    }

    /** The lamp stops waiting and becomes a device of the home. */
    private static DeviceBean pair(ScanDeviceBean lamp, long homeId) {
        waitingLamps.remove(lamp);
        DeviceBean device = new DeviceBean(lamp.getUuid());
        devicesOfHome.get(homeId).add(device);
        return device;
    }

    private static long homeOf(String account) {
        Long homeId = homeOfAccount.get(account);
        if (homeId == null) {
            homeId = ++lastId;
            homeOfAccount.put(account, homeId);
            devicesOfHome.put(homeId, new ArrayList<DeviceBean>());
        }
        return homeId;
    }

    public static class User {

        /**
         * Any non-empty password signs in here, unlike the SDK, whose cloud checks the account and
         * password; the first sign-in of an account also makes its home, and later ones give the
         * same homeId.
         */
        public void login(final String account, final String password, final ILoginCallback callback) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                        callback.onError("USER_PASSWD_WRONG", "account and password are needed");
                    } else {
                        callback.onSuccess(homeOf(account));
                    }
                }
            });
        }

        public void touristLogin(final ILoginCallback callback) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(homeOf(TOURIST));
                }
            });
        }
    }

    public static class Activators {

        /**
         * Tokens here are random UUIDs kept in memory that never expire, unlike the SDK's, which
         * its cloud issues for a limited time.
         */
        public void getActivatorToken(final long homeId, final ITuyaActivatorGetToken callback) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!devicesOfHome.containsKey(homeId)) {
                        callback.onFailure("HOME_NOT_EXIST", "no home " + homeId);
                        return;
                    }
                    String token = UUID.randomUUID().toString();
                    homeOfToken.put(token, homeId);
                    callback.onSuccess(token);
                }
            });
        }

        /** EZ pairing. */
        public ITuyaActivator newMultiActivator(ActivatorBuilder builder) {
            return new Activator(builder);
        }

        /** AP (hotspot) pairing. */
        public ITuyaActivator newActivator(ActivatorBuilder builder) {
            return new Activator(builder);
        }

        public void getConfigProductInfo(final String productId, String uuid, String mac,
                                         final ITuyaDataCallback<ConfigProductInfoBean> callback) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    String name = productNames.get(productId);
                    if (name == null) {
                        callback.onError("PRODUCT_NOT_EXIST", "no product " + productId);
                    } else {
                        callback.onSuccess(new ConfigProductInfoBean(name));
                    }
                }
            });
        }
    }

    /**
     * Pairs the first lamp waiting in the builder's mode into the home of the builder's token, or
     * reports an error once the builder's time-out has passed.
     */
    private static class Activator implements ITuyaActivator {
        private final ActivatorBuilder builder;
        private final Runnable fail = new Runnable() {
            @Override
            public void run() {
                builder.getListener().onError("TIMEOUT", "no lamp joined " + builder.getSsid());
            }
        };
        private final Runnable join = new Runnable() {
            @Override
            public void run() {
                Long homeId = homeOfToken.get(builder.getToken());
                ScanDeviceBean lamp = waitingLamp(builder.getActivatorModel().mode, null);
                if (homeId == null || lamp == null) {
                    // Unlike the SDK's activator, which keeps looking for lamps until its
                    // time-out, this one checks once, PAIR_MS after start; a miss only delays the
                    // error so that it lands at the builder's time-out, e.g. a 100 s time-out
                    // posts it 99,000 ms after the 1,000 ms check.
                    main.postDelayed(fail, builder.getTimeOut() * 1000 - PAIR_MS);
                    return;
                }
                Log.i(TAG, lamp.getUuid() + " joins " + builder.getSsid());
                builder.getListener().onActiveSuccess(pair(lamp, homeId));
            }
        };

        Activator(ActivatorBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void start() {
            main.postDelayed(join, PAIR_MS);
        }

        @Override
        public void stop() {
            main.removeCallbacks(join);
            main.removeCallbacks(fail);
        }

        @Override
        public void onDestroy() {
            stop();
        }
    }

    public static class BleOperator {

        /** Reports each lamp waiting in ble mode, unless stopLeScan comes first. */
        public void startLeScan(int timeoutMs, ScanType type, final TyBleScanResponse response) {
            stopLeScan();
            scan = new Runnable() {
                @Override
                public void run() {
                    for (ScanDeviceBean lamp : new ArrayList<>(waitingLamps)) {
                        if (lamp.getConfigType().equals("ble")) {
                            response.onResult(lamp);
                        }
                    }
                }
            };
            main.post(scan);
        }

        public void stopLeScan() {
            main.removeCallbacks(scan);
        }
    }

    public static class BleManager {

        /**
         * Adds the lamp with that uuid, waiting in ble mode, to the home, when the token in params
         * is one of that home.
         */
        public void startBleConfig(final long homeId, final String uuid, Map<String, Object> params,
                                   final ITuyaBleConfigListener listener) {
            final Long tokenHome = homeOfToken.get(params.get("token"));
            Runnable config = new Runnable() {
                @Override
                public void run() {
                    configs.remove(uuid);
                    ScanDeviceBean lamp = waitingLamp("ble", uuid);
                    if (lamp == null || tokenHome == null || tokenHome != homeId) {
                        listener.onFail("CONFIG_FAIL", "lamp " + uuid + " did not join home " + homeId, null);
                        return;
                    }
                    Log.i(TAG, uuid + " joins " + params.get("ssid"));
                    listener.onSuccess(pair(lamp, homeId));
                }
            };
            configs.put(uuid, config);
            main.postDelayed(config, PAIR_MS);
        }

        public void stopBleConfig(String uuid) {
            Runnable config = configs.remove(uuid);
            if (config != null) {
                main.removeCallbacks(config);
            }
        }
    }

    public static class HomeData {

        /** The home's devices; none for an unknown home. */
        public List<DeviceBean> getHomeDeviceList(long homeId) {
            List<DeviceBean> devices = devicesOfHome.get(homeId);
            return devices == null ? new ArrayList<DeviceBean>() : new ArrayList<>(devices);
        }
    }
}
