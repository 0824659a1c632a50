/*
 * Runs one screen that adds a device to the app's home over one of three paths chosen on a
 * three-item segmented control. Index 0 scans over BLE and configures the device it finds, index 1
 * runs EZ Wi-Fi configuration, and index 2 runs AP configuration after the user joins the device's
 * hotspot. Progress is a chain of RelativeLayout panels whose visibility is switched by button
 * handlers, lifecycle callbacks and SDK callbacks, and several handlers read panel visibility to
 * decide what to do next. Each path reaches goNextStep, which fetches a token into devToken before
 * the path's configuration starts, while a two-minute CountDownTimer shows the fail panel if no
 * result arrives. A login dialog appears on create when the tourist login state is false and is
 * dismissed on resume once that state turns true.
 */
package com.home.ledble.activity.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dld.view.SegmentedControlItem;
import com.dld.view.SegmentedControlView;
import com.home.ledble.activity.wifi.login.ExperienceActivity;
import com.home.ledble.base.LedBleActivity;
import com.home.ledble.base.LedBleApplication;
import com.home.ledble.widget.effects.Effectstype;
import com.home.ledble.widget.effects.NiftyDialogBuilder;
import com.leddmx.R;
import com.login.LogInActivity;
import com.timer.ChioceTimeActivityLIKE;
import com.timer.sql.MyDataBaseLIKE;
import com.timer.sql.RecordMode;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.device.utils.WiFiUtil;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.ConfigProductInfoBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectActivity extends LedBleActivity {

    private SegmentedControlView mScv2;
    private RelativeLayout relativeTabBle;
    private RelativeLayout relativeTabWiFi;
    private RelativeLayout relativeTabHotSpot;
    private RelativeLayout relativeInputWiFiInfo;
    private RelativeLayout relativeConnectingWiFi;
    private RelativeLayout relativeConnectWiFiSuccess;
    private RelativeLayout relativeConnectWiFiFail;
    private TextView mTvCountdowntimer;
    /**
     * Request code for the system Wi-Fi settings screen opened from iv_change. onActivityResult
     * only passes it to super, and the SSID field is refreshed in onResume instead.
     */
    private final int INT_GO_WiFILIST = 111;
    private EditText et_account, et_password;
    private TextView tv_deviceName;

    private RelativeLayout relativeTabBle1;
    private GridView gv_ble;
    private ImageView iv_bleRefresh;
    private TextView tv_ble_scan_count;

    private CheckBox checkBoxSelectBle, checkBoxSelectWiFi, checkBoxSelectHotSpot;
    private RelativeLayout relativeSetingHotSpot;
    private static final String TAG = "ConnectActivity";

    /**
     * Built by setEZ for index 1, started by startSearch, stopped in stopSearch and destroyed in
     * onDestroy.
     */
    private ITuyaActivator mTuyaActivatorEZ;
    /**
     * Built by setAP for index 2 and started 2000 ms later by a posted Runnable.
     */
    private ITuyaActivator mTuyaActivatorAP;
    /**
     * Passed unchanged to both ActivatorBuilder.setTimeOut calls. It is separate from the 120_000
     * ms countdown that drives the panels.
     */
    private static final long CONFIG_TIME_OUT = 100;
    private ITuyaDevice mTuyaDevice;
    private String mDevId;
    /**
     * Token from getActivatorToken. startBleConfig and setAP read it from this field, so the token
     * request must have succeeded before either of them runs.
     */
    private String devToken;
    /**
     * UUID of the last scanned device whose product info loaded. startBleConfig and stopBleConfig
     * are keyed by it.
     */
    private String devUUID;
    /**
     * Latest raw scan result, overwritten on every onResult.
     */
    private ScanDeviceBean deviceBean;

    /**
     * Kept so onResume can dismiss the login dialog once the login state becomes true. It stays
     * null if the dialog was never shown.
     */
    private NiftyDialogBuilder dialogBuilder;
    private Effectstype effect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_wifi);
        // init must run before onResume, which reads the panels and et_account that init assigns.
        init();
        setPrivacypolicy();
    }

    private void setPrivacypolicy() {
        // Reads the login state through the base application. onResume re-reads the same state
        // through LedBleApplication to close the dialog.
        boolean isLogin = LedBleActivity.getBaseApp().getTuyaTouristLoginState();
        if (!isLogin) {
            showLoginDialog();
        }
    }

    private void showLoginDialog() {
        if (isFinishing()) {
            return;
        }

        dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_user_agreement_and_privacy_policy);
        effect = Effectstype.SlideBottom;
        // Neither back nor an outside touch closes the dialog. Only tv_close closes it, or
        // onResume after a login.
        dialogBuilder.setCancelable(false);

        dialogBuilder
                .withTitle("")
                .withTitleColor("#000000")
                .withDividerColor("#11000000")
                .isCancelableOnTouchOutside(false)
                .withDuration(200)
                .withEffect(effect);

        dialogBuilder.setCustomView(R.layout.activity_wifi_login_toast, this);

        View contentView = dialogBuilder.getContentView();

        TextView tvLogin = contentView.findViewById(R.id.tv_login);
        // Each link-like TextView gets LinkMovementMethod and a transparent highlight colour. The
        // click listener does the actual work.
        tvLogin.setMovementMethod(LinkMovementMethod.getInstance());
        tvLogin.setHighlightColor(getResources().getColor(android.R.color.transparent));
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login and experience screens open on top of this one, and the dialog stays
                // up until onResume sees a true login state on return.
                startActivity(new Intent(getApplicationContext(), LogInActivity.class));
            }
        });

        TextView tvExperienceNow = contentView.findViewById(R.id.tv_experience_now);
        tvExperienceNow.setMovementMethod(LinkMovementMethod.getInstance());
        tvExperienceNow.setHighlightColor(getResources().getColor(android.R.color.transparent));
        tvExperienceNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ExperienceActivity.class));
            }
        });

        TextView tvClose = contentView.findViewById(R.id.tv_close);
        tvClose.setMovementMethod(LinkMovementMethod.getInstance());
        tvClose.setHighlightColor(getResources().getColor(android.R.color.transparent));

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder.dismiss();
            }
        });

        dialogBuilder.show();
    }

    public void init() {
        relativeTabBle = findViewById(R.id.relativeTabBle);
        relativeTabWiFi = findViewById(R.id.relativeTabWiFi);
        relativeTabHotSpot = findViewById(R.id.relativeTabHotSpot);
        relativeInputWiFiInfo = findViewById(R.id.relativeInputWiFiInfo);
        relativeConnectingWiFi = findViewById(R.id.relativeConnectingWiFi);
        relativeConnectWiFiSuccess = findViewById(R.id.relativeConnectWiFiSuccess);
        relativeConnectWiFiFail = findViewById(R.id.relativeConnectWiFiFail);
        mTvCountdowntimer = findViewById(R.id.tv_countdowntimer);

        mScv2 = findViewById(R.id.scv2);
        // Item order defines the indices read everywhere else: 0 is BLE, 1 is Wi-Fi (EZ) and 2 is
        // hotspot (AP).
        List<SegmentedControlItem> items = new ArrayList<SegmentedControlItem>();
        items.add(new SegmentedControlItem(this.getResources().getString(R.string.ble_connect)));
        items.add(new SegmentedControlItem(this.getResources().getString(R.string.wifi_connect)));
        items.add(new SegmentedControlItem(this.getResources().getString(R.string.hotspot_connect)));
        mScv2.addItems(items);
        mScv2.setSelectedItem(0);
        mScv2.setOnSegItemClickListener(new SegmentedControlView.OnSegItemClickListener() {
            @Override
            public void onItemClick(SegmentedControlItem item, int position) {
                // Only the three tab panels are toggled. Panels already reached inside a flow,
                // such as the input or connecting panel, keep their visibility.
                if (position == 0) {
                    relativeTabBle.setVisibility(View.VISIBLE);
                    relativeTabWiFi.setVisibility(View.GONE);
                    relativeTabHotSpot.setVisibility(View.GONE);
                } else if (position == 1) {
                    relativeTabWiFi.setVisibility(View.VISIBLE);
                    relativeTabBle.setVisibility(View.GONE);
                    relativeTabHotSpot.setVisibility(View.GONE);
                } else if (position == 2) {
                    relativeTabBle.setVisibility(View.GONE);
                    relativeTabWiFi.setVisibility(View.GONE);
                    relativeTabHotSpot.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.iv_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens system Wi-Fi settings so the phone can join another network. On return,
                // onResume rewrites et_account while the input panel is visible.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, INT_GO_WiFILIST);
            }
        });

        findViewById(R.id.tv_inputWiFiInfoNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password blocks every path here.
                if (et_password.getText().length() == 0) {
                    Toast.makeText(ConnectActivity.this, R.string.input_password, Toast.LENGTH_LONG).show();
                    return;
                }
                // For index 2 the hotspot-settings panel replaces the input panel, and no
                // countdown starts yet because onResume starts it when the user returns from
                // system settings. The other indices go straight to the connecting panel with the
                // countdown running.
                if (mScv2.getSelectedItem() == 2){
                    relativeInputWiFiInfo.setVisibility(View.GONE);
                    relativeSetingHotSpot.setVisibility(View.VISIBLE);
                }else {
                    relativeInputWiFiInfo.setVisibility(View.GONE);
                    relativeConnectingWiFi.setVisibility(View.VISIBLE);
                    timerStart();
                }
                // Called for all three indices, so a token is requested even on the hotspot tab.
                // There, its onSuccess only stores devToken for setAP.
                goNextStep();
            }
        });

        findViewById(R.id.tv_inputWiFiInfoCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerCancel();
                finish();
            }
        });

        findViewById(R.id.tv_connectingWiFiCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation only closes the activity. The countdown and the activators are
                // released in onDestroy.
                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this);
                // Same title and buttons as the back-key dialog in onKeyDown, so keep the two in
                // step.
                builder.setTitle("\u6709\u8bbe\u5907\u6b63\u5728\u6dfb\u52a0\u4e2d\uff0c\u786e\u5b9a\u4e2d\u65ad\u5417\uff1f");
                builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // The negative button has no listener. It only closes the dialog, and the attempt
                // keeps running.
                builder.setNegativeButton("\u53d6\u6d88", null).show();
            }
        });

        findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_connectWiFiFailCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_connectWiFiFailNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_account = findViewById(R.id.et_account);
        // Prefills the SSID field with the network the phone is on now.
        et_account.setText(getConnectWifiSsid());

        et_password = findViewById(R.id.et_password);
        tv_deviceName = findViewById(R.id.tv_deviceName);

        relativeTabBle1 = findViewById(R.id.relativeTabBle1);
        tv_ble_scan_count = findViewById(R.id.tv_ble_scan_count);
        // Starts the scan counter at 0 and 0. refreshBLE sets it to 1 and 0 when a device's
        // product info loads.
        tv_ble_scan_count.setText(getString(R.string.scan_dev_info_wifi, String.valueOf(0), String.valueOf(0)));

        findViewById(R.id.iv_bleCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.iv_bleRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ConnectActivity.this, "refreshing...", Toast.LENGTH_LONG).show();
                // Rescans without clearing listData. The grid changes only when a result's product
                // info arrives and getData replaces the list.
                refreshBLE();
            }
        });

        findViewById(R.id.tv_NextBle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next does nothing until the checkbox is ticked. The checkbox listener only swaps
                // the button background.
                if (checkBoxSelectBle.isChecked()) {
                    relativeTabBle.setVisibility(View.GONE);
                    relativeTabBle1.setVisibility(View.VISIBLE);
                    scanBleDevices();
                }
            }
        });

        // Assigned after the Next listener above is registered. That listener reads the field only
        // when clicked, which is after init has returned.
        checkBoxSelectBle = findViewById(R.id.checkBoxSelectBle);
        checkBoxSelectBle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.tv_NextBle).setBackground(getResources().getDrawable(R.drawable.wifi_bottom_border));
                } else {
                    findViewById(R.id.tv_NextBle).setBackground(getResources().getDrawable(R.drawable.wifi_bottom_border_unselected));
                }
            }
        });

        gv_ble = findViewById(R.id.gv_ble);
        myAdapter = new MyAdapter();
        gv_ble.setAdapter(myAdapter);

        // Tapping any grid row moves on to the Wi-Fi input panel. The row itself is not read,
        // because devUUID already holds the uuid of the device the grid shows.
        gv_ble.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                relativeTabBle1.setVisibility(View.GONE);
                relativeInputWiFiInfo.setVisibility(View.VISIBLE);
            }
        });
        // Long presses are consumed and do nothing.
        gv_ble.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });


        findViewById(R.id.tv_NextWiFi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxSelectWiFi.isChecked()) {
                    relativeTabWiFi.setVisibility(View.GONE);
                    relativeInputWiFiInfo.setVisibility(View.VISIBLE);
                }
            }
        });

        checkBoxSelectWiFi = findViewById(R.id.checkBoxSelectWiFi);
        checkBoxSelectWiFi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.tv_NextWiFi).setBackground(getResources().getDrawable(R.drawable.wifi_bottom_border));
                } else {
                    findViewById(R.id.tv_NextWiFi).setBackground(getResources().getDrawable(R.drawable.wifi_bottom_border_unselected));
                }
            }
        });

        // The tv_inputWiFiInfoNext handler, goNextStep's onFailure, onResume and onKeyDown all
        // toggle this panel.
        relativeSetingHotSpot = findViewById(R.id.relativeSetingHotSpot);
        findViewById(R.id.tv_NextHotSpot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxSelectHotSpot.isChecked()) {
                    relativeTabHotSpot.setVisibility(View.GONE);
                    relativeInputWiFiInfo.setVisibility(View.VISIBLE);
                }
            }
        });
        checkBoxSelectHotSpot = findViewById(R.id.checkBoxSelectHotSpot);
        checkBoxSelectHotSpot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.tv_NextHotSpot).setBackground(getResources().getDrawable(R.drawable.wifi_bottom_border));
                } else {
                    findViewById(R.id.tv_NextHotSpot).setBackground(getResources().getDrawable(R.drawable.wifi_bottom_border_unselected));
                }
            }
        });

        findViewById(R.id.tv_setingHotSpotNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain startActivity, not for a result. The AP flow starts from onResume when
                // this screen returns with the hotspot panel still visible.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_setingHotSpotCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void scanBleDevices() {
        // Clears the static list first so a row from an earlier scan isn't kept. The grid is
        // redrawn once getData calls notifyDataSetChanged.
        listData.clear();
        refreshBLE();
    }

    private void refreshBLE() {
        // Scans for 6 * 1000 = 6000 ms. onResult can fire once per device found. devUUID is set
        // with the name shown, so the device configured is the one the grid lists.
        TuyaHomeSdk.getBleOperator().startLeScan(6 * 1000, ScanType.SINGLE, new TyBleScanResponse() {

            @Override
            public void onResult(ScanDeviceBean bean) {
                deviceBean = bean;
                // The uuid is copied into a final local so the async callback below keeps this
                // result's uuid even if later results overwrite deviceBean.
                final String uuid = bean.getUuid();

                Log.e(TAG, "BLE getProductId = " + bean.getProductId());
                Log.e(TAG, "BLE getUuid = " + bean.getUuid());
                Log.e(TAG, "BLE getMac = " + bean.getMac());
                Log.e(TAG, "BLE ConfigType = " + bean.getConfigType());

                // Looks up the product's display name. Only a successful lookup records the
                // device, so a device whose lookup fails never appears in the grid and never sets
                // devUUID.
                TuyaHomeSdk.getActivatorInstance().getConfigProductInfo(deviceBean.getProductId(), deviceBean.getUuid(), deviceBean.getMac(), new ITuyaDataCallback<ConfigProductInfoBean>() {
                    @Override
                    public void onSuccess(ConfigProductInfoBean bean) {
                        Log.e(TAG, "BLE Name = " + bean.getName());
                        devUUID = uuid;
                        // Each success sets the count to 1 and 0, and getData replaces the list
                        // with this one device. A scan therefore leaves at most one row: the last
                        // device whose lookup succeeded.
                        tv_ble_scan_count.setText(getString(R.string.scan_dev_info_wifi, String.valueOf(1), String.valueOf(0)));
                        getData(bean.getName());
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        Log.e(TAG, "errorMessage = " + errorMessage);
                    }
                });
            }
        });
    }

    private void stopLeScan() {
        TuyaHomeSdk.getBleOperator().stopLeScan();
    }

    /**
     * Needs devUUID of the device listed in the grid and devToken from goNextStep. With no network
     * or an empty current SSID it returns silently, and the countdown's onFinish is what ends the
     * attempt.
     */
    private void startBleConfig() {
        Log.e(TAG, "BLE startBleConfig ");
        String password = et_password.getText().toString();
        String currentSSID = WiFiUtil.getCurrentSSID(this);
        if (!NetworkUtil.isNetworkAvailable(this) || TextUtils.isEmpty(currentSSID)) {
            return;
        }
        // The map carries the phone's current SSID rather than the et_account text, along with the
        // typed password and the stored devToken.
        Map<String, Object> map = new HashMap<>();
        map.put("ssid", currentSSID);
        map.put("password", password);
        map.put("token", devToken);

        TuyaHomeSdk.getBleManager().startBleConfig(LedBleApplication.getApp().getTuyaHomeId(), devUUID, map, new ITuyaBleConfigListener() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                Log.e(TAG, "\u53cc\u6a21\u914d\u7f51 onSuccess");
                // No DeviceBean is passed on, and resultSuccess does not read one.
                resultSuccess(null);
            }

            @Override
            public void onFail(String s, String s1, Object o) {
                // Any failure goes to the fail panel, and resultFail also stops BLE config through
                // stopSearch while index 0 is selected.
                resultFail();
            }

        });
    }

    private String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d("wifiInfo", wifiInfo.toString());
        Log.d("SSID", wifiInfo.getSSID());
        // getSSID wraps a named network in double quotes, so "\"MyNet\"" becomes "MyNet".
        return wifiInfo.getSSID().replace("\"", "");
    }

    /**
     * Truncates to whole seconds and pads both parts to two digits. For example, 65_000 ms gives
     * 65 s, so minutes 1 and second 5 produce "01:05". Minutes of 10 or more print unpadded, so
     * 754_000 gives "12:34".
     */
    public String formatTime(long time) {
        long allSeconds = time / 1000;
        int minutes = (int) (allSeconds / 60);
        int second = (int) (allSeconds % 60);
        if (minutes < 10) {
            if (second < 10) {
                return "0" + minutes + ":0" + second;
            } else {
                return "0" + minutes + ":" + second;
            }
        } else {
            if (second < 10) {
                return minutes + ":0" + second;
            } else {
                return minutes + ":" + second;
            }
        }
    }

    /**
     * One instance serves every attempt, running 120_000 ms in 1_000 ms ticks. A tick with 119_500
     * ms left shows "01:59".
     */
    private CountDownTimer timer = new CountDownTimer(120_000, 1_000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mTvCountdowntimer.setText(formatTime(millisUntilFinished));
        }

        @Override
        public void onFinish() {
            // The last onTick does not land on zero, so "00:00" is set here explicitly before
            // switching to the fail panel.
            mTvCountdowntimer.setText("00:00");
            relativeConnectingWiFi.setVisibility(View.GONE);
            relativeConnectWiFiFail.setVisibility(View.VISIBLE);
        }
    };

    public void timerCancel() {
        if (null != timer) {
            timer.cancel();
        }
    }

    public void timerStart() {
        timer.start();
    }


    public void goNextStep() {
        // With no home id above 0 nothing is requested. The screen then stays on the connecting
        // panel until the countdown's onFinish shows the fail panel, or stays on the hotspot panel
        // for index 2.
        if (LedBleApplication.getApp().getTuyaHomeId() > 0) {
            TuyaHomeSdk.getActivatorInstance().getActivatorToken(LedBleApplication.getApp().getTuyaHomeId(),
                    new ITuyaActivatorGetToken() {
                        @Override
                        public void onSuccess(String token) {
                            devToken = token;
                            // The index is read when the token arrives, not when Next was tapped,
                            // so the tab selected at that moment picks the path. Index 2 only
                            // keeps devToken for setAP.
                            int connectType = mScv2.getSelectedItem();
                            if (connectType == 0) {
                                startBleConfig();
                            } else if (connectType == 1) {
                                setEZ(token);
                            } else {
                            }
                        }

                        // A token failure ends the attempt on the fail panel, also on the hotspot
                        // tab, whose hotspot panel is still showing.
                        @Override
                        public void onFailure(String s, String s1) {
                            relativeSetingHotSpot.setVisibility(View.GONE);
                            resultFail();
                        }
                    });
        }
    }

    public void setEZ(String token) {
        String password = et_password.getText().toString();
        // The SSID comes from WiFiUtil, not from et_account, so a hand-edited SSID field is
        // ignored here. With no network or no SSID the method returns, and the countdown ends the
        // attempt.
        String currentSSID = WiFiUtil.getCurrentSSID(this);
        if (!NetworkUtil.isNetworkAvailable(this) || TextUtils.isEmpty(currentSSID)) {
            return;
        }
        // The EZ activator is built with the token passed in. Its error and success outcomes go to
        // resultFail and resultSuccess, and onStep is ignored.
        mTuyaActivatorEZ = TuyaHomeSdk.getActivatorInstance().newMultiActivator(
                new ActivatorBuilder()
                        .setSsid(currentSSID)
                        .setContext(this)
                        .setPassword(password)
                        .setActivatorModel(ActivatorModelEnum.TY_EZ)
                        .setTimeOut(CONFIG_TIME_OUT)
                        .setToken(token)
                        .setListener(new ITuyaSmartActivatorListener() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                resultFail();
                            }

                            @Override
                            public void onActiveSuccess(DeviceBean devResp) {
                                resultSuccess(devResp);
                            }

                            @Override
                            public void onStep(String step, Object data) {

                            }
                        }));
        // Must follow the assignment above, because startSearch starts only non-null activators.
        startSearch();
    }

    public void setAP() {
        String password = et_password.getText().toString();
        // Unlike setEZ, this takes the SSID from the et_account text, so whatever is in the field
        // when setAP runs is used.
        String ssid = et_account.getText().toString();
        if (!NetworkUtil.isNetworkAvailable(this) || TextUtils.isEmpty(ssid)) {
            return;
        }
        Log.e(TAG, "ssid = " + ssid);
        Log.e(TAG, "devToken = " + devToken);
        // devToken must already be set by goNextStep's onSuccess.
        mTuyaActivatorAP = TuyaHomeSdk.getActivatorInstance().newActivator(
                new ActivatorBuilder()
                        .setSsid(ssid)
                        .setContext(this)
                        .setPassword(password)
                        .setActivatorModel(ActivatorModelEnum.TY_AP)
                        .setTimeOut(CONFIG_TIME_OUT)
                        .setToken(devToken)
                        .setListener(new ITuyaSmartActivatorListener() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                resultFail();
                            }

                            @Override
                            public void onActiveSuccess(DeviceBean devResp) {
                                resultSuccess(devResp);
                            }

                            @Override
                            public void onStep(String step, Object data) {

                            }
                        }));

        // The Handler binds to the calling thread's Looper, and onResume and onKeyDown call setAP
        // on the main thread. The activator starts 2 * 1000 = 2000 ms later, and only if the field
        // is non-null at that point.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "mTuyaActivatorAP.start");
                if (mTuyaActivatorAP != null) {
                    mTuyaActivatorAP.start();
                }
                handler.removeCallbacks(this);
            }
        }, 2 * 1000);
    }

    /**
     * Starts whichever activators have been built. setEZ is its only caller in this class.
     */
    public void startSearch() {
        if (null != mTuyaActivatorEZ) {
            mTuyaActivatorEZ.start();
        }
        if (null != mTuyaActivatorAP) {
            mTuyaActivatorAP.start();
        }
    }

    /**
     * Hides the connecting panel and shows success with the et_account text as the name. devResp
     * is not read, and the BLE path passes null.
     */
    private void resultSuccess(DeviceBean devResp) {
        relativeConnectingWiFi.setVisibility(View.GONE);
        relativeConnectWiFiSuccess.setVisibility(View.VISIBLE);
        tv_deviceName.setText(et_account.getText());

        stopSearch();
        timerCancel();
    }

    /**
     * Reached from activator errors, BLE config failure and token failure. It hides only the
     * connecting panel, which is why goNextStep's onFailure hides the hotspot panel itself.
     */
    private void resultFail() {
        relativeConnectingWiFi.setVisibility(View.GONE);
        relativeConnectWiFiFail.setVisibility(View.VISIBLE);

        stopSearch();
        timerCancel();
    }

    private void stopSearch() {
        if (null != mTuyaActivatorEZ) {
            mTuyaActivatorEZ.stop();
        }
        if (null != mTuyaActivatorAP) {
            mTuyaActivatorAP.stop();
        }
        timerCancel();
        // BLE configuration is stopped only while index 0 is selected, and it is keyed by the
        // devUUID of the device listed in the grid.
        if(mScv2.getSelectedItem() == 0){
            TuyaHomeSdk.getBleManager().stopBleConfig(devUUID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the SSID field only while the input panel shows. A return from system Wi-Fi
        // settings through iv_change then picks up the newly joined network, and the field is left
        // alone on other panels.
        if (relativeInputWiFiInfo.getVisibility() == View.VISIBLE) {
            if (et_account != null) {
                et_account.setText(getConnectWifiSsid());
            }
        }
        // A visible hotspot-settings panel means the user was sent to system Wi-Fi settings to
        // join the device's hotspot. Returning here hides it and starts the countdown and the AP
        // flow.
        if (relativeSetingHotSpot.getVisibility() == View.VISIBLE) {
            relativeSetingHotSpot.setVisibility(View.GONE);
            relativeConnectingWiFi.setVisibility(View.VISIBLE);
            timerStart();
            // setAP runs after the countdown has started, and its own 2000 ms delay comes on top.
            setAP();

        }

        // Closes the login dialog once the login or experience screen has set the tourist login
        // state. A false state leaves the dialog open.
        boolean isLogin = LedBleApplication.getApp().getTuyaTouristLoginState();
        if (isLogin) {
            if (dialogBuilder != null) {
                dialogBuilder.dismiss();
            }
        }
    }

    /**
     * Cancels the countdown and releases the EZ and AP activators if they were ever built.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timerCancel();
        if (mTuyaActivatorEZ != null) {
            mTuyaActivatorEZ.onDestroy();
        }
        if (mTuyaActivatorAP != null) {
            mTuyaActivatorAP.onDestroy();
        }
    }

    /**
     * Static, so the list outlives this activity and is shared with any other instance. MyAdapter
     * reads it directly for counts and rows.
     */
    public static List<RecordMode> listData = new ArrayList<RecordMode>();

    /**
     * Replaces the list with one row whose mode is the device name, with hour 99, minute 20 and
     * type 1, then redraws the grid. The adapter shows that row as "99:20" under the name.
     */
    public List<RecordMode> getData(String deviceName) {
        listData.clear();
        RecordMode recordMode = new RecordMode();
        recordMode.setMode(deviceName);
        recordMode.setHour(99);
        recordMode.setMinute(20);
        recordMode.setType(1);
        listData.add(recordMode);
        myAdapter.notifyDataSetChanged();

        return listData;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super. The return from INT_GO_WiFILIST is handled through onResume.
        super.onActivityResult(requestCode, resultCode, data);
    }

    MyAdapter myAdapter;
    /**
     * Static and not assigned in this class. The add-row click handler compares it with "like".
     */
    public static String ledName;
    MyDataBaseLIKE myDataBase;

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the static listData directly, so any change to the list must
            // be followed by notifyDataSetChanged.
            return listData.size();
        }

        /**
         * Always null, so any code needing a row must index listData itself.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final RecordMode recordMode = listData.get(i);

            MyHolder mh = null;
            // Inflates gv_wifi1 only when no view is recycled and caches three TextViews in a
            // MyHolder tag. Later calls reuse that holder.
            if (view == null) {
                mh = new MyHolder();
                view = LayoutInflater.from(ConnectActivity.this).inflate(R.layout.gv_wifi1, null);
                mh.tv_mode = view.findViewById(R.id.mtv);
                mh.tv_time = view.findViewById(R.id.ttv);
                mh.tv_week = view.findViewById(R.id.wtv);
                view.setTag(mh);
            } else {
                mh = (MyHolder) view.getTag();
            }
            mh.tv_week.setText(recordMode.getWeek());
            // Pads hour and minute to two digits independently. Hour 5 and minute 3 give "05:03",
            // and hour 12 and minute 7 give "12:07".
            if (recordMode.getMinute() < 10 && recordMode.getHour() < 10) {
                mh.tv_time.setText("0" + recordMode.getHour() + ":" + "0" + recordMode.getMinute());
            } else if (recordMode.getHour() < 10) {
                mh.tv_time.setText("0" + recordMode.getHour() + ":" + recordMode.getMinute());
            } else if (recordMode.getMinute() < 10) {
                mh.tv_time.setText(recordMode.getHour() + ":" + "0" + recordMode.getMinute());
            } else {
                mh.tv_time.setText(recordMode.getHour() + ":" + recordMode.getMinute());
            }

            // These two views are looked up on every call rather than at inflate time, then stored
            // on the holder.
            mh.rlTimerAll = view.findViewById(R.id.rlTimerAll);
            mh.rlImageViewAdd = view.findViewById(R.id.rlImageViewAdd);
            // An hour of 9999 marks an add row: the time block is hidden and the add button shown.
            // Its click opens ChioceTimeActivityLIKE only when ledName is "like" and fewer than 16
            // rows exist, and shows a toast at 16 or more.
            if (recordMode.getHour() == 9999) {
                mh.rlTimerAll.setVisibility(View.INVISIBLE);
                mh.rlImageViewAdd.setVisibility(View.VISIBLE);
                mh.rlImageViewAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ledName.equals("like")) {
                            if (listData.size()<16){
                                Intent intent = new Intent(ConnectActivity.this, ChioceTimeActivityLIKE.class);
                                startActivity(intent);
                            }else {
                                Toast.makeText(ConnectActivity.this, R.string.supported, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            } else {
                // Recycled views must reset both visibilities, or a view last used as an add row
                // would keep its add button showing.
                mh.rlTimerAll.setVisibility(View.VISIBLE);
                mh.rlImageViewAdd.setVisibility(View.INVISIBLE);
            }

            mh.tv_mode.setText(recordMode.getMode());
            return view;
        }
    }

    /**
     * Caches a row's views so getView can skip findViewById for the three text views on recycled
     * rows.
     */
    class MyHolder {
        TextView tv_week;
        TextView tv_time;
        RelativeLayout rlImageViewAdd;
        RelativeLayout rlTimerAll;
        TextView tv_mode;
    }

    /**
     * Back is always consumed. While connecting, it asks before closing the screen, like the
     * connecting panel's cancel button. With the hotspot panel visible, back starts the AP flow
     * like onResume does, but without starting the countdown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both checks run in turn. A back press with neither panel visible does nothing.
            if (relativeConnectingWiFi.getVisibility() == View.VISIBLE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("\u6709\u8bbe\u5907\u6b63\u5728\u6dfb\u52a0\u4e2d\uff0c\u786e\u5b9a\u4e2d\u65ad\u5417\uff1f");
                builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setNegativeButton("\u53d6\u6d88", null).show();
            }
            if (relativeSetingHotSpot.getVisibility() == View.VISIBLE) {
                relativeSetingHotSpot.setVisibility(View.GONE);
                relativeConnectingWiFi.setVisibility(View.VISIBLE);
                setAP();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
