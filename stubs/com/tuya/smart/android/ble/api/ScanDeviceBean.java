/* Stand-in for the Tuya SDK (see README): written for this app, not the maker's code. */
package com.tuya.smart.android.ble.api;

/**
 * A lamp near the phone, waiting to pair in the mode that getConfigType gives: ble, ez or ap.
 */
public class ScanDeviceBean {
    private final String uuid;
    private final String mac;
    private final String productId;
    private final String configType;

    public ScanDeviceBean(String uuid, String mac, String productId, String configType) {
        this.uuid = uuid;
        this.mac = mac;
        this.productId = productId;
        this.configType = configType;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public String getConfigType() {
        return configType;
    }
}
