/*
 * Runs a BLE device session over the controller base class: device-info query, login-key setup and
 * pairing, data-point writes and reports, time sync, unbinding, and two firmware-upgrade flows.
 * Outgoing commands are framed by the native BLEJniLib and sent as XRequest objects, either
 * directly or through sendPackages. Incoming notifications enter through onCharacteristicChanged.
 * There they are parsed into beans, reduced to a (type, ret) pair and routed by a switch, which
 * either sends the next command of a flow or posts a handler message. Pairing state lives in the
 * shared pairBean, and upgrade state lives in otaVersion, the two sender objects, otaError and
 * lastOtaTime.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;
import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.bean.BLEDevInfoBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEOtaBean;
import com.tuya.sdk.ble.core.bean.ExtTypeResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseSecretBean;
import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.bean.OTA2IndexBean;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BleDeviceController extends BleBaseController implements BleControllerApi {

    public static final String LOG_TAG = "tyble_ControllerV1";

    /**
     * Selects which sender getOtaProgress reads. It is set to 3 when the device's upgrade response
     * reports version 3, and to 1 otherwise.
     */
    public int otaVersion = 1;

    /**
     * Created by startUpgrade. It supplies the version-1 upgrade stream one packet at a time to
     * sendOtaV1Packet, until nextPacket returns null.
     */
    public OtaV1Sender otaV1Sender;

    /**
     * Created by startUpgrade. It builds the version-2 file info and file data, tracks the offset
     * the device asks for, and yields large packets until nextPacket returns null.
     */
    public OtaV2Sender otaV2Sender;

    /**
     * Handed to BLEJniLib.parseReceived on every notification not meant for the data
     * characteristic.
     */
    public PacketParser packetParser = new PacketParser(BleDeviceController.this);

    /**
     * Receives the raw notifications from the data characteristic. It learns the device address
     * and id once pairing succeeds.
     */
    public BleChannelManager channelManager;

    public BleDeviceController() {
        channelManager = new BleChannelManager();
    }

    /**
     * Fetches server time in seconds and converts it to milliseconds; a result of 5 becomes 5000.
     * It then sends it as a timestamp (subType 32785) or as broken-down local time (subType
     * 32786). Failures are only logged, so the device receives no reply.
     */
    private void requestTime(final int subType) {
        ServerTimeApi.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Long apiResult, String apiVersion) {
                L.e(LOG_TAG, "getTime onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
                logMessage("getTime onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Long apiResult, String apiVersion) {
                long serverTime = apiResult * 1000;
                logMessage("update Time = " + apiResult);
                // Any other subType is dropped after logging, and nothing is sent.
                if (subType == 32785) {
                    sendTimeSyncTo(BleDeviceController.this, serverTime);
                } else if (subType == 32786) {
                    sendLocalTimeTo(BleDeviceController.this, serverTime);
                }
            }
        });
    }

    /**
     * Derives a 16-byte key from the device random followed by the login key bytes; a 6-byte srand
     * and a 6-character key give a 12-byte salt. It returns null until both pairing values exist,
     * and callers must handle that case.
     */
    private byte[] buildSessionKey() {
        byte[] salt = null;
        // srand is only set by the device-info response, so this is null before requestDeviceInfo
        // has completed.
        if (!TextUtils.isEmpty(pairBean.loginKey) && pairBean.srand != null) {
            byte[] randomBytes = pairBean.srand;
            byte[] loginKeyBytes = pairBean.loginKey.getBytes();
            salt = new byte[randomBytes.length + loginKeyBytes.length];
            System.arraycopy(randomBytes, 0, salt, 0, randomBytes.length);
            System.arraycopy(loginKeyBytes, 0, salt, randomBytes.length, loginKeyBytes.length);

            byte[] key = new byte[16];
            BLEJniLib.madeSessionKey(salt, 12, key);

            return key;
        } else {
            return null;
        }
    }


    /**
     * Sends one version-1 upgrade packet. Each successful write schedules the next call after 20
     * ms, so the whole file streams as a chain of calls. Any write error stops the chain by
     * posting 304.
     */
    private void sendOtaV1Packet() {
        // The chain checks the run state on every step, so it halts on its own once the upgrade
        // has stopped.
        if (!isOtaRunning()) {
            String msg = "[ota error] isOta Status = false";
            logOtaStatus(msg);
            return;
        }
        // Null means every packet has gone out. In that case the send-over request is built from
        // the final index, the file data and the packet count.
        byte[] packet = otaV1Sender.nextPacket();
        // Message 306 is posted before every packet, including the final send-over request.
        handler.sendEmptyMessage(306);
        XRequest xRequest;
        if (packet == null) {
            logOtaStatus("[send][OVER] sendOtaData over  waiting ota return ");
            byte[] otaCompleteBytes = BLEJniLib.getInstance().getUpgradeSendOverRequest(otaV1Sender.getIndex(), otaV1Sender.getFileData(), otaV1Sender.getPacketCount());
            xRequest = new XRequest(otaCompleteBytes, new BleRequestCallback() {
                @Override
                public void onError(Exception e) {
                    otaError = "BLE_OTA_SEND_FAIL";
                    handler.sendEmptyMessage(304);
                }

                // No follow-up is sent here. The device's outcome arrives later as a BLEOtaBean in
                // onCharacteristicChanged.
                @Override
                public void onSuccess() {
                }
            });

        } else {
            logOtaStatus("[send] sendOtaData percent = " + otaV1Sender.getPercent() + "%, index = " + otaV1Sender.getIndex());
            xRequest = new XRequest(packet,
                    new BleRequestCallback() {
                        @Override
                        public void onError(Exception e) {
                            otaError = "BLE_OTA_SEND_FAIL";
                            handler.sendEmptyMessage(304);
                        }

                        @Override
                        public void onSuccess() {
                            // send the next packet after a short delay instead of from the write callback
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendOtaV1Packet();
                                }
                            }, 20L);
                        }
                    });
        }
        // Blocking level, the upgrade timeout and the retry count apply to both the data packets
        // and the send-over request.
        xRequest.setLevel(XRequest.Level.BLOCK);
        xRequest.setTimeout(BleConstants.OTA_TIMEOUT);
        xRequest.setRetryCount(BleConstants.OTA_RETRY);
        sendRequest(xRequest);
        // Refreshed on every packet, so the stored time always reflects the latest upgrade write.
        lastOtaTime = System.currentTimeMillis();
    }

    /**
     * Acknowledges a data-point report (response type 3) so the device knows it was received.
     */
    private void sendReplyAck() {
        List<RequestPackage> list = BLEJniLib.getInstance().getReplayAckRequest();
        sendRequestList(list);
    }

    /**
     * Sends one version-2 block and then waits. The next block is only sent when the device
     * acknowledges with type 14 and ret 0, so exactly one block is ever outstanding.
     */
    private void sendOtaV2Packets() {
        if (!isOtaRunning()) {
            String msg = "[v2ota error] isOta Status = false";
            logOtaStatus(msg);
            return;
        }

        byte[] bytes = otaV2Sender.nextPacket();

        handler.sendEmptyMessage(306);
        List<RequestPackage> list;
        // While data remains, the block is split into frames by the native library. When the data
        // is used up, the send-over frames are sent instead, and the device answers with type 15.
        if (bytes != null) {
            list = BLEJniLib.getInstance().getOTA2FileData(bytes);
            L.d(LOG_TAG, "otaV2SendData " + list.size());
            logOtaStatus("[upload] ota 2.0 send per big package  percent = " + otaV2Sender.getPercent() + "%");
        } else {
            list = BLEJniLib.getInstance().getOTA2FileDataSendOver();
            logOtaStatus("[upload] ota 2.0 send last package! wait mcu result");
        }
        sendPackages(list, true);
    }

    /**
     * Sends the device uuid, the login key and the derived session key. The session key is null if
     * srand has not been received yet.
     */
    private void sendPairRequest() {
        List<RequestPackage> pairRequest = BLEJniLib.getInstance().getPairRequest(pairBean.uuid, pairBean.loginKey, buildSessionKey());
        sendRequestList(pairRequest);
    }

    /**
     * First step of a version-2 upgrade after the file is loaded. The device's check of this info
     * comes back as type 13.
     */
    private void sendOtaV2FileInfo() {
        logOtaStatus("[start] ota 2.0 start  send file info");
        byte[] bytes = otaV2Sender.buildFileInfo(pairBean.productId);
        List<RequestPackage> packages = BLEJniLib.getInstance().getOTA2FileInfo(bytes, bytes.length);
        sendPackages(packages, true);
    }

    /**
     * Handles every notification. Data-characteristic bytes bypass parsing entirely. Everything
     * else is parsed, reduced to normalType and normalRet, and dispatched in the switch below.
     */
    @Override
    public void onCharacteristicChanged(UUID serviceUuid, UUID characterUuid, byte[] value) {
        if (BleConstants.DATA_CHARACTERISTIC_UUID.equals(characterUuid)) {
            channelManager.onData(value);
            return;
        }
        L.d(LOG_TAG, "onCharacteristicChanged.... bytes " + HexUtils.toHex(value));
        logMessage("receive:[" + HexUtils.toHex(value) + "]");
        // The parser can assemble a message from several notifications. It returns null while the
        // message is still incomplete.
        Object normalBean = BLEJniLib.getInstance().parseReceived(value, packetParser);
        if (normalBean == null) {
            L.i(LOG_TAG, "onNotificationReceived: wait for next package");
            return;
        }
        L.i(LOG_TAG, "onCharacteristicChanged  .... ret " + normalBean.toString());

        logMessage("Parse:[" + normalBean.toString() + "]");

        // Both values default to -1. A bean that matches no branch therefore hits no switch case
        // and is ignored.
        int normalType = -1;
        int normalRet = -1;
        if (normalBean instanceof BLEDevInfoBean) {
            normalType = 0;
        } else if (normalBean instanceof NormalResponseBean) {
            normalType = ((NormalResponseBean) normalBean).getType();
            normalRet = ((NormalResponseBean) normalBean).getData();
        } else if (normalBean instanceof ExtTypeResponseBean) {
            normalType = ((ExtTypeResponseBean) normalBean).type;
            normalRet = ((ExtTypeResponseBean) normalBean).subType;
        } else if (normalBean instanceof TimeDpResponseBean) {
            normalType = ((TimeDpResponseBean) normalBean).type;
            normalRet = ((TimeDpResponseBean) normalBean).subType;
        } else if (normalBean instanceof BLEDpResponseBean) {
            normalType = ((BLEDpResponseBean) normalBean).getType();
        } else if (normalBean instanceof NormalResponseSecretBean) {
            normalType = ((NormalResponseSecretBean) normalBean).getType();
            // The result code arrives encrypted. It is decrypted with the session key into a
            // decimal string and parsed. An empty result leaves normalRet at -1, which the switch
            // treats as an error or ignores.
            byte[] encrypted = ((NormalResponseSecretBean) normalBean).getData();
            byte[] sessionKey = buildSessionKey();
            String hexString = SecretUtils.decryptToString(encrypted, sessionKey, false);
            if (!TextUtils.isEmpty(hexString)) {
                normalRet = Integer.parseInt(hexString);
            }
        } else if (normalBean instanceof BLEOtaBean) {
            L.d(LOG_TAG, "notify BLEOtaBean   .... status " + ((BLEOtaBean) normalBean).getStatus());
            logOtaStatus("notify BLEOtaBean   .... status " + ((BLEOtaBean) normalBean).getStatus());
            // Status 0 posts 305. Status 1 and any other value set the same result error and post
            // 304.
            switch (((BLEOtaBean) normalBean).getStatus()) {
                case 0:
                    logOtaStatus("[upload][SUCCESS] upgrade success!");
                    handler.sendEmptyMessage(305);
                    break;
                case 1:
                    logOtaStatus("[upload][ERROR] upgrade fail");
                    otaError = "BLE_OTA_RESULT_FAIL";
                    handler.sendEmptyMessage(304);
                    break;
                default:
                    logOtaStatus("[upload][ERROR] upgrade fail unknown");
                    otaError = "BLE_OTA_RESULT_FAIL";
                    handler.sendEmptyMessage(304);
                    break;
            }
            // A version-1 result ends here, so the type switch below never sees it.
            return;
        } else if (normalBean instanceof OTA2AccessBean) {
            normalType = ((OTA2AccessBean) normalBean).getType();
            normalRet = ((OTA2AccessBean) normalBean).getStatus();
        } else if (normalBean instanceof OTA2IndexBean) {
            normalType = ((OTA2IndexBean) normalBean).getType();
            normalRet = ((OTA2IndexBean) normalBean).getStatus();
        }
        L.d(LOG_TAG, "type  " + normalType + "  normalRet " + normalRet);
        switch (normalType) {
            // Device reply to the offset request. Ret 0 carries the index to resume from, and
            // sending starts there.
            case 11: {
                if (normalRet == 0) {
                    // start ota 2.0
                    logOtaStatus("[start] ota 2.0  offset =  " + ((OTA2IndexBean) normalBean).getIndex());
                    otaV2Sender.setOffset(((OTA2IndexBean) normalBean).getIndex());
                    sendOtaV2Packets();
                } else {
                    logOtaStatus("[start][ERROR] ota 2.0 upgrade can't update for index check error ");
                    otaError = "BLE_OTA_OFFSET_INDEX_FAIL";
                    handler.sendEmptyMessage(304);
                }
            }
            break;
            // Device check of the file info. On success the offset request is built from the
            // access bean.
            case 13: {
                if (normalRet == 0) {
                    // start ota 2.0
                    logOtaStatus("[start] ota 2.0 file info check normal");
                    sendOtaV2FileOffset((OTA2AccessBean) normalBean);
                } else {
                    logOtaStatus("[start]【ERROR】 ota 2.0 file info check error ret = " + normalRet);
                    otaError = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
                    handler.sendEmptyMessage(304);
                }
            }
            break;
            // Per-block acknowledgement. Each success sends the next block or, after the last one,
            // the send-over frames.
            case 14: {
                if (normalRet == 0) {
                    L.i(LOG_TAG, "onNotificationReceived: check normal start Next");
                    logOtaStatus("[upload] onNotificationReceived: check normal ");
                    sendOtaV2Packets();
                } else {
                    logOtaStatus("[start][ERROR] send ota check data error! ");
                    otaError = "BLE_OTA_ACK_FAIL";
                    handler.sendEmptyMessage(304);
                }
            }
            break;
            // Final version-2 result, sent by the device after the send-over frames.
            case 15: {
                if (normalRet != 0) {
                    logOtaStatus("[upload][ERROR] ota 2.0 mcu result error ");
                    otaError = "BLE_OTA_RESULT_FAIL";
                    handler.sendEmptyMessage(304);
                } else {
                    // 固件升级成功
                    logOtaStatus("[upload] ota 2.0 mcu result success");
                    handler.sendEmptyMessage(305);
                }
            }
            break;

            // Stores the device version, protocol version, random and auth key in pairBean. It
            // then posts 102 when isNoConfig is true and 117 otherwise.
            case 0:
            // device info response
            L.d(LOG_TAG, "type  FRA_QRY_DEV_INFO_RESP " + normalType + "  normalRet " + normalRet);
            if (normalBean instanceof BLEDevInfoBean) {
                pairBean.dv = ((BLEDevInfoBean) normalBean).getDeviceVersionString();
                pairBean.pv = ((BLEDevInfoBean) normalBean).getProtocalVersionString();
                pairBean.srand = ((BLEDevInfoBean) normalBean).getRandom();
                pairBean.authKey = ((BLEDevInfoBean) normalBean).getAuthKeyString();
                if (pairBean.isNoConfig()) {
                    handler.sendEmptyMessage(102);
                } else {
                    handler.sendEmptyMessage(117);
                }
            }
            break;

            case 5:
            // login key set response
            L.d(LOG_TAG, "type  FRM_PWD_SET_RESP " + normalType + "  normalRet " + normalRet);
            // Only a successful password set moves on to pairing. Otherwise 115 is posted and
            // pairing stops.
            if (normalRet == 0) {
                // send pair cmd
                sendPairRequest();
            } else {
                handler.sendEmptyMessage(115);
                logMessage("[ERROR] login key set error, ret = " + normalRet);
            }
            break;

            case 1:
            // pair response
            L.d(LOG_TAG, "type  PAIR_RESP " + normalType + "  normalRet " + normalRet);
            if (normalRet == 0) {
                // Marks the session paired and gives the channel manager the address and device id
                // it needs for data-channel traffic.
                pairBean.isPaired = true;
                channelManager.setDeviceInfo(pairBean.address, pairBean.devId);
                handler.sendEmptyMessage(108);

                logMessage("[SUCCESS] pair success ");
            } else {
                handler.sendEmptyMessage(107);
                logMessage("[ERROR] pair error, ret = " + normalRet);
            }
            break;

            case 2:
            if (normalRet == 0) {
                L.d(LOG_TAG, "cmd send success ");
            }
            break;

            // A data-point report. It is dispatched with time 0 and then always acknowledged, even
            // when the bean is not a BLEDpResponseBean.
            case 3:
            if (normalBean instanceof BLEDpResponseBean) {
                dpDispatcher.dispatch(0, (BLEDpResponseBean) normalBean);
            }
            sendReplyAck();
            break;

            case 6:
            handler.sendEmptyMessage(112);
            break;

            // Dispatched with time 0, but unlike type 3 no acknowledgement is sent.
            case 4:
            if (normalBean instanceof BLEDpResponseBean) {
                dpDispatcher.dispatch(0, (BLEDpResponseBean) normalBean);
            }
            break;
            case 12:
                // upgrade request response
                if (normalRet == 0) {
                    logOtaStatus("[start][WARNING] upgrade start ,OTA version = " + ((NormalResponseBean) normalBean).getVersion());
                    L.d(LOG_TAG, "[start][WARNING] upgrade start ,OTA version = " + ((NormalResponseBean) normalBean).getVersion());
                    // Version 3 switches to the block-based sender and applies the device's
                    // maximum block size. Any other accepted version keeps the packet-by-packet
                    // sender.
                    if (((NormalResponseBean) normalBean).getVersion() == 3) {
                        // start ota 2.0
                        OtaReporter.getInstance().report(pairBean.devId, "ble_ota_v1_pro");
                        otaVersion = 3;
                        otaV2Sender.setMaximum(((NormalResponseBean) normalBean).getMaximum());
                        otaV2Sender.setVersion(3);
                        logOtaStatus("[start][WARNING] upgrade start OTA 2.0 function, maximun = " + ((NormalResponseBean) normalBean).getMaximum());
                    } else {
                        OtaReporter.getInstance().report(pairBean.devId, "ble_ota_v1");
                        otaVersion = 1;
                        logOtaStatus("[start][WARNING] upgrade start OTA 1.0 function");
                        otaV1Sender.setVersion(1);
                    }
                } else {
                    logOtaStatus("[start][ERROR] upgrade reject. ret = " + String.valueOf(normalRet));
                    otaError = "BLE_OTA_DEVICE_STATE_FAIL";
                    handler.sendEmptyMessage(304);
                }
                break;
            // Extended requests from the device, keyed by subType. Subtypes 129 and 130 each fetch
            // server time first.
            case 10:
                if (normalRet == 129) {
                    // timestamp dp
                    requestTime(32785);
                } else if (normalRet == 130) {
                    // time string dp
                    requestTime(32786);
                } else if (normalRet == 132) {
                    // Subtype 132 detaches the data-channel listener.
                    channelManager.setListener(null);
                } else if (normalRet == 133) {
                    // Subtype 133 dispatches a data-point report with its own timestamp. It then
                    // acks 0x00, or 0x01 when no report bean came with it.
                    if (normalBean instanceof TimeDpResponseBean) {
                        int dpTime = ((TimeDpResponseBean) normalBean).dpTime;
                        BLEDpResponseBean dpResponseBean = ((TimeDpResponseBean) normalBean).dpResponseBean;
                        if (dpResponseBean != null) {
                            dpDispatcher.dispatch(dpTime, dpResponseBean);
                            sendDpTimeAck(true);
                        } else {
                            sendDpTimeAck(false);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "onNotificationReceived: unhandled subtype  = " + normalRet);
                }
                break;
        }

    }

    /**
     * Starts pairing. The response arrives as type 0 and fills in pairBean, and send errors are
     * only logged.
     */
    @Override
    public void requestDeviceInfo() {
        byte[] bytes = BLEJniLib.getInstance().getDeviceInfoRequest();
        sendRequest(new XRequest(bytes, new BleRequestCallback() {
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
            }
        }));
    }

    /**
     * Requests the device's current status. Replies arrive as notifications like any other data.
     */
    @Override
    public void queryDeviceStatus() {
        List<RequestPackage> list = BLEJniLib.getInstance().getDeviceStatusQuery();
        sendRequestList(list);
    }

    /**
     * Reads progress from whichever sender matches otaVersion. Any value other than 3 reads the
     * version-1 sender.
     */
    @Override
    public int getOtaProgress() {
        if (otaVersion == 3) {
            return otaV2Sender.getPercent();
        }
        return otaV1Sender.getPercent();
    }

    /**
     * Asks the device whether it will accept an upgrade. Its answer, type 12, decides the version
     * used.
     */
    @Override
    public void requestOta() {
        OtaReporter.getInstance().report(pairBean.devId, "ble_ota_v1");
        logOtaStatus("request OTA");
        List<RequestPackage> otaList = BLEJniLib.getInstance().getUpgradeRequest();
        sendPackages(otaList, true);
    }

    /**
     * Unconfigured devices first get the login key written and pair from the type 5 response.
     * Configured devices pair directly.
     */
    @Override
    public void setLoginKey() {
        if (pairBean.isNoConfig()) {
            List<RequestPackage> result = BLEJniLib.getInstance().getSetPasswordRequest(pairBean.loginKey);
            sendRequestList(result);
        } else {
            sendPairRequest();
        }
    }

    /**
     * Handles the upgrade-file messages 302 and 303 here and returns false after them. Every other
     * message is passed to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.i(LOG_TAG, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            case 302:
                // OTA file loaded; arg1 is the OTA version
                if (msg.arg1 == 1) {
                    otaData = otaV1Sender.getFileData();
                    sendOtaV1Packet();
                } else if (msg.arg1 == 3) {
                    otaData = otaV2Sender.buildFileData();
                    sendOtaV2FileInfo();
                } else {
                    otaError = "BLE_OTA_UNKNOWN";
                    handler.sendEmptyMessage(304);
                }
                break;

            // A load failure is turned into an upgrade error so that the shared 304 handling runs.
            case 303:
                otaError = "BLE_OTA_FILE_LOAD_FAIL";
                handler.sendEmptyMessage(304);
                break;

            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    /**
     * Sends at normal priority without touching lastOtaTime.
     */
    private void sendRequestList(List<RequestPackage> list) {
        sendPackages(list, false);
    }

    /**
     * Ignores hmacType. It returns an empty array rather than null when the key cannot be derived
     * yet.
     */
    @Override
    public byte[] getSessionKey(int hmacType) {
        byte[] value = buildSessionKey();
        if (value == null) {
            return new byte[0];
        } else {
            return value;
        }
    }

    @Override
    public void unbindDevice(final IResultCallback callback) {
        sendUnbindRequest(callback);
    }

    /**
     * Sends the time as a 13-digit decimal string together with the next sequence number. The ext
     * request is built with 129, the same value as the device's timestamp subtype.
     */
    private void sendTimeRequest(long localTime) {
        StringBuilder time13Digits = new StringBuilder(String.valueOf(localTime));
        // Left-pads with zeros to 13 characters, so 987654321 becomes "0000987654321". A longer
        // value is sent unpadded.
        for (int i = time13Digits.length(); i < 13; i++) {
            time13Digits.insert(0, "0");
        }

        byte[] timeBytes = ByteUtils.toBytes(time13Digits.toString());
        byte[] seqBytes = PacketUtils.encodeSequence(SequenceCounter.next());
        byte[] payload = PayloadBuilder.build(timeBytes, seqBytes);
        List<RequestPackage> extRequest = BLEJniLib.getInstance().generateExtRequest(129, payload);
        sendRequestList(extRequest);
    }

    /**
     * Answers a timed data-point report with one byte: 0x00 on success, 0x01 when no report could
     * be dispatched.
     */
    private void sendDpTimeAck(boolean isSuccess) {
        byte[] contentBytes = new byte[]{0x00};
        if (!isSuccess) {
            contentBytes = new byte[]{0x01};
        }

        List<RequestPackage> extRequest = BLEJniLib.getInstance().generateExtRequest(133, contentBytes);
        sendRequestList(extRequest);
    }


    /**
     * Encodes the time in the default time zone as seven bytes: year, month, day, hour, minute,
     * second and weekday. These are sent with the next sequence number under 130.
     */
    private void sendLocalTime(long localTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(localTime);
        byte[] timeBytes = new byte[7];
        // The year is offset from 2000. Calendar months start at 0, hence the added 1, so January
        // becomes 1.
        timeBytes[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        timeBytes[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
        timeBytes[2] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        timeBytes[3] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        timeBytes[4] = (byte) (calendar.get(Calendar.MINUTE));
        timeBytes[5] = (byte) (calendar.get(Calendar.SECOND));
        // Calendar counts Sunday as 1, so Sunday becomes 0 and Saturday 6.
        timeBytes[6] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);

        byte[] seqBytes = PacketUtils.encodeSequence(SequenceCounter.next());
        byte[] payload = PayloadBuilder.build(timeBytes, seqBytes);
        List<RequestPackage> extRequest = BLEJniLib.getInstance().generateExtRequest(130, payload);
        sendRequestList(extRequest);
    }

    /**
     * Joins all packages into one XRequest. The callbacks only log, so callers get no success or
     * failure report.
     */
    private void sendPackages(List<RequestPackage> packages, boolean isOta) {
        final byte[] bytes = PackageUtils.toBytes(packages);
        final XRequest xRequest = new XRequest(bytes, new BleRequestCallback() {
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
            }
        });
        // Upgrade traffic is queued at blocking level and refreshes lastOtaTime. Other traffic is
        // queued at normal level.
        xRequest.setLevel(isOta ? XRequest.Level.BLOCK : XRequest.Level.NORMAL);
        sendRequest(xRequest);
        if (isOta) {
            lastOtaTime = System.currentTimeMillis();
        }
    }

    /**
     * Static entry points that run the private sends on a given controller. requestTime uses the
     * time ones from its callback.
     */
    public static void runOtaV1Step(BleDeviceController controller) {
        controller.sendOtaV1Packet();
    }

    public static void sendTimeSyncTo(BleDeviceController controller, long timeMs) {
        controller.sendTimeRequest(timeMs);
    }

    public static void sendLocalTimeTo(BleDeviceController controller, long timeMs) {
        controller.sendLocalTime(timeMs);
    }

    /**
     * The offset is chosen by the version-2 sender from the device's access reply and then
     * encoded. The device replies with type 11.
     */
    private void sendOtaV2FileOffset(OTA2AccessBean accessBean) {
        int offset = otaV2Sender.findOffset(accessBean);
        byte[] offsetBytes = PacketUtils.encodeOffset(offset);
        List<RequestPackage> requestPackages = BLEJniLib.getInstance().getOTA2FileOffset(offsetBytes);
        sendPackages(requestPackages, true);
    }

    /**
     * Senders are only replaced when no upgrade is running, so a repeat call during an upgrade
     * keeps the current file and progress. The base class then starts the flow.
     */
    @Override
    public void startUpgrade(String url, int cid, String version, OnBleUpgradeListener listener) {
        if (!isOtaRunning()) {
            otaV1Sender = new OtaV1Sender(handler, url);
            otaV2Sender = new OtaV2Sender(handler, url);
        }
        super.startUpgradeInternal(cid, version, listener);
    }

    /**
     * Sends the unbind command and reports the outcome. Both paths clear the upgrade state, so the
     * controller is reset either way.
     */
    @Override
    public void sendUnbindRequest(final IResultCallback callback) {
        List<RequestPackage> extRequest = BLEJniLib.getInstance().getUnbindDeviceRequest();
        XRequest xRequest = new XRequest(PackageUtils.toBytes(extRequest), new BleRequestCallback() {
            // A failed write still reports an unbind, flagged as uncertain, because the device may
            // have applied the command.
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
                callback.onError("error", "cmd send error");
                // the device may have unbound even though the command failed
                reportUnbind(false, "cmd send error ,maybe success");
                clearOtaState();
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
                callback.onSuccess();
                reportUnbind(true, "");
                // Clearing waits 1000 ms after a successful unbind, whereas the failure path
                // clears at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearOtaState();
                    }
                }, 1000);
            }
        });
        sendRequest(xRequest);
    }

    /**
     * Encodes the data-point JSON into packets, frames them with the session key, and reports the
     * write result to the callback. It is rejected while an upgrade is running.
     */
    @Override
    public void sendDps2(String devId, String dps, final IResultCallback iResultCallback) {
        L.d(LOG_TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iResultCallback + "]");
        logMessage("[1.0publish] dps = " + dps);
        if (isOtaRunning()) {
            iResultCallback.onError("error", "now is upgrade ota");
            L.e(LOG_TAG, "now is upgrade ota");
            logMessage("[send][error]now is upgrade ota");
            return;
        }
        int protocolKey = 0;

        DpEncoder.Result dataResult = DpEncoder.encode(protocolKey, devId, dps);
        List<Integer> dpIdList = dataResult.dpIds;
        // Missing id, type or packet lists, or an empty id list, fail the callback before anything
        // is sent.
        if (dpIdList == null || dataResult.dpTypes == null || dataResult.packets == null || dpIdList.size() == 0) {
            L.e(LOG_TAG, "sendDps dpIdList is empty");
            logMessage("[1.0publish]no dps or dps is invalid");
            iResultCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // The native call takes parallel arrays, so the packet list is split into per-packet bytes
        // and lengths in the same order.
        byte[][] dataList = new byte[dataResult.packets.size()][];
        int[] dataLengthList = new int[dataResult.packets.size()];
        for (int i = 0; i < dataResult.packets.size(); i++) {
            dataList[i] = dataResult.packets.get(i).getData();
            dataLengthList[i] = dataResult.packets.get(i).getLen();
        }
        List<RequestPackage> result = BLEJniLib.getInstance().getDpsCommandList(
                PackageUtils.toIntBytes(dataResult.dpIds),
                PackageUtils.toIntBytes(dataResult.dpTypes),
                dataLengthList, dataList, buildSessionKey());

        byte[] data = PackageUtils.toBytes(result);

        XRequest request = new XRequest(data, new BleRequestCallback() {
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
                iResultCallback.onError("error", e.getMessage());
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
                iResultCallback.onSuccess();
            }
        });
        sendRequest(request);
        lastOtaTime = System.currentTimeMillis();
    }

    /**
     * Raw data-characteristic notifications go to this listener, and an extended subtype 132 from
     * the device clears it.
     */
    @Override
    public void registerDataChannelListener(DataChannelListener listener) {
        channelManager.setListener(listener);
    }

    @Override
    public void resetChannel() {
        channelManager.reset();
    }

    /**
     * Raw sending is unsupported. The callback is told so and may be null.
     */
    @Override
    public void sendRawData(byte[] bytes, IResultCallback callback) {
        if (callback != null)
            callback.onError("error", "not support");
    }

}
