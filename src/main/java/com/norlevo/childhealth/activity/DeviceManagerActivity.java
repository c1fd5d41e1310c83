/*
 * Shows and manages the Bluetooth device: it searches for nearby devices, connects to one chosen
 * from the list or read from a QR code, and shows the connected device's details and after-sale
 * links. The device helper and the current MAC and name are static members of
 * FunctionMainActivity, so this screen and that one share the same connection state. Every user
 * action first checks that Bluetooth and location are on, then checks the runtime permission, and
 * resumes from the permission or settings result. The helper reports search and connection
 * progress through an app-internal broadcast, and the receiver switches the views between the
 * no-device, connecting and connected states.
 */
package com.norlevo.childhealth.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.ml.scan.HmsScan;
import com.jaydenxiao.guider.HighLightGuideView;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.DeviceFindAdapter;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.core.HanhongDeviceHelper;
import com.norlevo.childhealth.hmsscan.ScanDeviceMacActivity;
import com.norlevo.childhealth.model.DeviceBean;
import com.norlevo.childhealth.model.DeviceEvent;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.PermissionUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.BluetoothIcon;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Function: 设备管理
 */
public class DeviceManagerActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    protected static final String TAG = DeviceManagerActivity.class.getSimpleName();

    /**
     * Shared helper owned by FunctionMainActivity; every search, connect and abort here acts on
     * the same connection that activity uses.
     */
    private final HanhongDeviceHelper deviceHelper = FunctionMainActivity.stethoscope;
    protected Activity thisActivity = DeviceManagerActivity.this;
    private ImageView searchImg;
    private ImageView scanImg;
    private TextView searchHintTv;
    private RecyclerView recyclerView;
    private DeviceFindAdapter adapter;
    /**
     * Results of the current search, deduplicated by MAC; the adapter holds this same list, so
     * each change must be followed by a notify call.
     */
    private final List<DeviceBean> mDeviceList = new ArrayList<>();
    private View connectedDevicesView;
    private View noDeviceView;
    private TextView deviceNameTv;
    private TextView deviceMacTv;
    private TextView deviceNameTextView;
    private TextView deviceNumberTextView;
    private TextView deviceTermOfValidityTextView;
    private TextView afterSaleServicePhoneTextView;
    private TextView afterSaleOperationalGuideTextView;
    private TextView guideTv;
    private TextView guideTv1;
    private TextView malfunctionFeedbackTv;
    private View deviceMessageView;

    private NetWorkHandler netWorkHandler;

    /**
     * Chooses the first view state from the helper's connection state and the shared MAC. When
     * connected with a stored MAC, stateConnecting hides the message view and the next lines show
     * it again, so the result matches stateConnected. When disconnected with a stored MAC, the
     * last device is shown as a card the user can tap to reconnect. With no MAC, the device
     * message view stays hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_device_manager);
        initView();

        // Device details are read from the helper only in the connected branches, because
        // showDeviceInfoView queries it for model, serial and production date.
        if (deviceHelper.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED) {
            if (!Util.isStringEmpty(FunctionMainActivity.deviceMac)) {
                stateConnecting();
                deviceMacTv.setText(FunctionMainActivity.deviceMac);
                deviceNameTv.setText(FunctionMainActivity.deviceName);
                deviceMessageView.setVisibility(View.VISIBLE);

                showDeviceInfoView();
            } else {
                stateConnected();
                this.showDeviceInfo(FunctionMainActivity.deviceMac, FunctionMainActivity.deviceName);
                this.showDeviceInfoView();
            }

        } else {
            if (!Util.isStringEmpty(FunctionMainActivity.deviceMac)) {
                stateConnecting();
                deviceMacTv.setText(FunctionMainActivity.deviceMac);
                deviceNameTv.setText(FunctionMainActivity.deviceName);
            } else {
                deviceMessageView.setVisibility(View.GONE);
            }
        }
        // Created after the views exist; onDestroy clears its pending messages, so this must run
        // before any network callback can post to it.
        netWorkHandler = new NetWorkHandler(thisActivity);

        //显示连接引导
        showConnectGuide();
    }

    /**
     * Shows the highlight guide over the scan and search buttons one time only. The flag is saved
     * in the "userInfo" preferences right after show() is called, so the guide will not appear
     * again even if it is dismissed at once.
     */
    private void showConnectGuide() {
        SharedPreferences userInfoSp = this.getSharedPreferences("userInfo", MODE_PRIVATE);
        boolean isConnectGuide = userInfoSp.getBoolean("isDeviceConnectGuide", false);
        if (!isConnectGuide) {
            HighLightGuideView.builder(this)
                    .addHighLightGuidView(scanImg, R.mipmap.connect_guider_img1)
                    .addHighLightGuidView(searchImg, R.mipmap.transparent_img)
                    .setHighLightStyle(HighLightGuideView.VIEWSTYLE_OVAL)
                    .show();
            SharedPreferences.Editor editor = userInfoSp.edit();
            editor.putBoolean("isDeviceConnectGuide", true);
            editor.apply();
        }
    }

    private void actionDeviceDisconned() {
        this.deviceMessageView.setVisibility(View.GONE);
    }

    /**
     * The four state methods each set the whole set of container views, so calling one fully
     * replaces the previous state.
     */
    private void stateNoConnect() {
        recyclerView.setVisibility(View.GONE);
        searchHintTv.setVisibility(View.GONE);
        this.deviceMessageView.setVisibility(View.GONE);
        noDeviceView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the device card but hides its details, which stay hidden until a DeviceConnected
     * broadcast calls stateConnected.
     */
    private void stateConnecting() {
        recyclerView.setVisibility(View.GONE);
        searchHintTv.setVisibility(View.GONE);
        noDeviceView.setVisibility(View.GONE);
        this.deviceMessageView.setVisibility(View.GONE);
        connectedDevicesView.setVisibility(View.VISIBLE);
    }

    private void stateConnected() {
        recyclerView.setVisibility(View.GONE);
        searchHintTv.setVisibility(View.GONE);
        noDeviceView.setVisibility(View.GONE);
        connectedDevicesView.setVisibility(View.VISIBLE);
        this.deviceMessageView.setVisibility(View.VISIBLE);
    }


    /**
     * Stops any running search before leaving so the helper does not keep scanning after this
     * screen is gone.
     */
    @Override
    public void onBackPressed() {
        deviceHelper.AbortSearch();
        super.onBackPressed();
    }

    /**
     * Binds every view and click handler and registers the broadcast receiver. Each detail row
     * reuses one layout with a title view and an info view, so each row is found first and then
     * searched for its own children.
     */
    private void initView() {
        ImageView back_im = findViewById(R.id.navigation_back_im);
        back_im.setOnClickListener(v -> {
            onBackPressed();
            // delayEnabled is called on each clickable view in these handlers to debounce repeated
            // taps.
            Util.delayEnabled(thisActivity, back_im);
        });
        this.searchHintTv = findViewById(R.id.search_hint);
        searchHintTv.setVisibility(View.GONE);
        ImageView bluetooth_icon_iv = findViewById(R.id.bt_icon);
        new BluetoothIcon(bluetooth_icon_iv);
        noDeviceView = findViewById(R.id.noDevice_view);
        deviceNameTv = findViewById(R.id.btDevice_name_tv);
        deviceMacTv = findViewById(R.id.btDevice_mac_tv);
        connectedDevicesView = findViewById(R.id.device_view);
        View deviceInfoView = findViewById(R.id.device_info_view);
        deviceMessageView = findViewById(R.id.device_message);
        TextView navigation_title_tv = findViewById(R.id.navigation_title_tv);
        navigation_title_tv.setText(R.string.device_manager);
        guideTv = findViewById(R.id.connect_guide1);
        guideTv1 = findViewById(R.id.connect_guide2);
        malfunctionFeedbackTv = findViewById(R.id.malfunction_feedback);

        View deviceMessageTitle = deviceInfoView.findViewById(R.id.device_message_title);
        TextView deviceMessageTv = deviceMessageTitle.findViewById(R.id.device_manager_title);
        deviceMessageTv.setText(R.string.device_message);
        ImageView deviceMessageIm = deviceMessageTitle.findViewById(R.id.device_manager_image);
        deviceMessageIm.setImageResource(R.mipmap.device_manager_info);

        //设备名称
        View deviceNameView = findViewById(R.id.device_name);
        TextView deviceNameTitle = deviceNameView.findViewById(R.id.device_manager_title);
        deviceNameTitle.setText(R.string.device_name);
        this.deviceNameTextView = deviceNameView.findViewById(R.id.device_manager_info);

        //设备编号
        View deviceNumber = findViewById(R.id.device_number);
        TextView deviceNumberTv = deviceNumber.findViewById(R.id.device_manager_title);
        deviceNumberTv.setText(R.string.device_number);
        this.deviceNumberTextView = deviceNumber.findViewById(R.id.device_manager_info);

        //设备注册证号
        View deviceRegistNumber = findViewById(R.id.device_registration_number);
        TextView deviceRegistNumberTv = deviceRegistNumber.findViewById(R.id.device_manager_title);
        deviceRegistNumberTv.setText(R.string.device_registration_number);
        TextView deviceRegistNumberContentTv = deviceRegistNumber.findViewById(R.id.device_manager_info);
        deviceRegistNumberContentTv.setText("粤械注准20232070254");

        //设备制造商
        View deviceManufacturer = findViewById(R.id.device_manufacturer);
        TextView deviceManufacturerTv = deviceManufacturer.findViewById(R.id.device_manager_title);
        deviceManufacturerTv.setText(R.string.device_manufacturer);
        TextView deviceManufacturerContentTv = deviceManufacturer.findViewById(R.id.device_manager_info);
        deviceManufacturerContentTv.setText(R.string.manufacturer);

        //联系电话
        View connectPhoneView = findViewById(R.id.connect_phone);
        TextView connectPhoneTv = connectPhoneView.findViewById(R.id.device_manager_title);
        connectPhoneTv.setText(R.string.connect_phone);
        TextView connectPhoneContentTv = connectPhoneView.findViewById(R.id.device_manager_info);
        connectPhoneContentTv.setTextColor(getColor(R.color.main_color));

        //有效期
        View termOfValidityView = findViewById(R.id.term_of_validity);
        TextView termOfValidityTv = termOfValidityView.findViewById(R.id.device_manager_title);
        termOfValidityTv.setText(R.string.term_of_validity);
        this.deviceTermOfValidityTextView = termOfValidityView.findViewById(R.id.device_manager_info);

        //售后服务
        View afterSaleServiceTitle = findViewById(R.id.after_sale_service_title);
        TextView afterSaleServiceTv = afterSaleServiceTitle.findViewById(R.id.device_manager_title);
        afterSaleServiceTv.setText(R.string.after_sale_service);
        ImageView afterSaleServiceIm = afterSaleServiceTitle.findViewById(R.id.device_manager_image);
        afterSaleServiceIm.setImageResource(R.mipmap.device_manager_service);

        //售后服务电话
        View afterServicePhone = findViewById(R.id.after_sale_service_phone);
        TextView afterServicePhoneTv = afterServicePhone.findViewById(R.id.device_manager_title);
        afterServicePhoneTv.setText(R.string.after_sale_service_phone);
        this.afterSaleServicePhoneTextView = afterServicePhone.findViewById(R.id.device_manager_info);
        afterSaleServicePhoneTextView.setTextColor(getColor(R.color.main_color));

        // The phone rows get a number and become tappable only when a phone number is set;
        // ACTION_DIAL opens the dialer with the number filled in and needs no call permission.
        if (!Util.isStringEmpty(Constant.phone)) {
            afterSaleServicePhoneTextView.setText(Constant.phone);
            connectPhoneContentTv.setText(Constant.phone);

            afterSaleServicePhoneTextView.setOnClickListener(view -> {
                Util.delayEnabled(thisActivity, this.afterSaleServicePhoneTextView);
                Uri uri = Uri.parse("tel:" + Constant.phone);
                Intent it = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(it);
            });
            connectPhoneContentTv.setOnClickListener(view -> {
                Util.delayEnabled(thisActivity, connectPhoneContentTv);
                Uri uri = Uri.parse("tel:" + Constant.phone);
                Intent it = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(it);
            });
        }

        //售后操作指南
        View afterSaleOperationalGuideView = findViewById(R.id.after_sale_operational_guideline);
        TextView afterSaleOperationalGuideTv = afterSaleOperationalGuideView.findViewById(R.id.device_manager_title);
        afterSaleOperationalGuideTv.setText(R.string.after_sale_operational_guideline);
        this.afterSaleOperationalGuideTextView = afterSaleOperationalGuideView.findViewById(R.id.device_manager_info);
        afterSaleOperationalGuideTextView.setText(R.string.check);
        afterSaleOperationalGuideTextView.setTextColor(getColor(R.color.main_color));
        afterSaleOperationalGuideTextView.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, this.afterSaleOperationalGuideTextView);
            Intent it = new Intent(thisActivity, WebViewActivity.class);
            it.putExtra("title", getString(R.string.after_sales_operation_guide));
            it.putExtra("url", Constant.afterSaleOperateGuideUrl);
            startActivity(it);
        });

        //售后服务政策
        View afterSaleServicePolicy = findViewById(R.id.after_sale_service_policy);
        TextView afterSaleServicePolicyTv = afterSaleServicePolicy.findViewById(R.id.device_manager_title);
        afterSaleServicePolicyTv.setText(R.string.after_sale_service_policy);
        TextView afterSaleServicePolicyTvTextView = afterSaleServicePolicy.findViewById(R.id.device_manager_info);
        afterSaleServicePolicyTvTextView.setText(R.string.check);
        afterSaleServicePolicyTvTextView.setTextColor(getColor(R.color.main_color));
        afterSaleServicePolicyTvTextView.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, afterSaleServicePolicyTvTextView);
            Intent it = new Intent(DeviceManagerActivity.this, WebViewActivity.class);
            it.putExtra("title", getString(R.string.after_sales_service_policy));
            it.putExtra("url", Constant.afterSaleServicePolicyUrl);
            startActivity(it);
        });

        // Search uses request code 102 and scan uses 103. The same code goes to the
        // Bluetooth-enable request and the permission request, and onRequestPermissionsResult uses
        // it to know which action to resume.
        searchImg = findViewById(R.id.device_search);
        searchImg.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, searchImg);
            if (!actionCanConnectBluetooth(102)) return;

            // Records the pending action so that, after a return from the app settings screen,
            // onActivityResult knows whether to resume search (2) or scan (1).
            this.connectState = 2;
            if (PermissionUtil.hasBluetoothSearchPermission(thisActivity)) {
                this.actionToBluetoothSearch();
            } else {
                PermissionUtil.requestBluetoothSearchPermission(thisActivity);
            }
        });
        scanImg = findViewById(R.id.device_scan);
        scanImg.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, scanImg);
            if (!actionCanConnectBluetooth(103)) return;

            this.connectState = 1;
            if (PermissionUtil.hasBluetoothScanPermission(thisActivity)) {
                actionToScan();
            } else {
                PermissionUtil.requestBluetoothScanPermission(thisActivity);
            }
        });

        recyclerView = findViewById(R.id.device_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(thisActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        this.adapter = new DeviceFindAdapter(thisActivity, mDeviceList);
        recyclerView.setAdapter(adapter);
        // Registered here and unregistered in onDestroy, which pairs it with the activity's
        // lifetime.
        this.registerBoradcastReceiver();

        // Picking a search result stops the search, stores the choice in the shared static fields,
        // shows the connecting state and starts the connection. The choice is then saved to
        // preferences so it outlasts a restart.
        adapter.setOnItemClickListener(positon -> {
            if (!actionCanConnectBluetooth(102)) return;

            deviceHelper.AbortSearch();
            DeviceBean deviceBean = this.mDeviceList.get(positon);
            FunctionMainActivity.deviceMac = deviceBean.getDeviceMac();
            FunctionMainActivity.deviceName = deviceBean.getDeviceName();
            this.stateConnecting();
            showDeviceInfo(deviceBean.getDeviceMac(), deviceBean.getDeviceName());
            deviceHelper.Connect(deviceBean.getDeviceMac());
            actionSaveMacName();
        });
        // Tapping the device card reconnects to the stored MAC, for example after a disconnect.
        connectedDevicesView.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, this.connectedDevicesView);
            if (!actionCanConnectBluetooth(103)) return;

            deviceHelper.AbortSearch();
            deviceHelper.Connect(FunctionMainActivity.deviceMac);
        });

        guideTv.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, guideTv);
            Intent intent = new Intent(DeviceManagerActivity.this, ConnectGuideActivity.class);
            startActivity(intent);
        });

        guideTv1.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, guideTv1);
            Intent intent = new Intent(DeviceManagerActivity.this, ConnectGuideActivity.class);
            startActivity(intent);
        });

        malfunctionFeedbackTv.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, malfunctionFeedbackTv);
            Intent intent = new Intent(DeviceManagerActivity.this, FeedbackActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Returns true only when both Bluetooth and location are enabled. It checks Bluetooth first,
     * so at most one prompt appears per tap, and the caller must stop when it returns false.
     */
    private boolean actionCanConnectBluetooth(int requestCode) {
        if (!Util.isBluetoothEnabled()) {
            actionToOpenBluetoothSetting(requestCode);
            return false;
        }
        if (!Util.isLocationEnable(thisActivity)) {
            this.actionToOpenLocationSetting();
            return false;
        }
        return true;
    }

    private void actionToOpenBluetoothSetting(int requestCode) {
        UiUtil.showConfirmationView(thisActivity, getString(R.string.need_open_bluetooth_permission), getString(R.string.used_connect_stethoscope),
                getString(R.string.to_open), () -> Util.requestBluetoothSetting(thisActivity, requestCode));
    }

    //请求开通位置服务
    private void actionToOpenLocationSetting() {
        UiUtil.showConfirmationView(thisActivity, getString(R.string.need_open_location_permission), getString(R.string.used_find_and_connect_stethoscope),
                getString(R.string.to_open), () -> Util.requestLocationSettings(thisActivity, FunctionMainActivity.REQUEST_FOR_LOCATION));
    }

    /**
     * Clears old results and notifies the adapter before the new search starts, so entries from an
     * earlier search are not mixed in. The current connection is dropped and the helper stopped
     * before Search is called. The list becomes visible again when the SearchStart broadcast
     * arrives.
     */
    private void actionToBluetoothSearch() {
        this.recyclerView.setVisibility(View.GONE);
        this.deviceMessageView.setVisibility(View.GONE);
        this.mDeviceList.clear();
        this.adapter.notifyDataSetChanged();
        this.deviceHelper.Disconnect();
        this.deviceHelper.Stop();
        this.deviceHelper.Search(HanhongDevice.DEVICE_MODEL.XINFEIAN);
    }

    /**
     * Writes the shared MAC and name to the same "userInfo" preferences that hold the guide flag;
     * apply() saves in the background.
     */
    private void actionSaveMacName() {
        SharedPreferences userInfoSp = this.getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfoSp.edit();
        editor.putString("deviceMac", FunctionMainActivity.deviceMac);
        editor.putString("deviceName", FunctionMainActivity.deviceName);
        editor.apply();
    }

    /**
     * Opens the QR scanner in bitmap decode mode; the scanned text comes back to onActivityResult
     * under REQUEST_CODE_SCAN_MULTI.
     */
    private void actionToScan() {
        Intent intent = new Intent(thisActivity, ScanDeviceMacActivity.class);
        // 设置扫码识别类型：仅二维码
        intent.putExtra("scanType", HmsScan.QRCODE_SCAN_TYPE);
        // 设置扫码识别模式
        intent.putExtra(DECODE_MODE, BITMAP_CODE);
        startActivityForResult(intent, REQUEST_CODE_SCAN_MULTI);
    }

    private void showDeviceInfo(String deviceMac, String deviceName) {
        deviceMacTv.setText(deviceMac);
        deviceNameTv.setText(deviceName);
    }

    /**
     * Fills the detail rows from the connected device. Validity is the production date plus three
     * years, with a four-digit year at the front. For example, "20230115" gives 2023 + 3 = 2026,
     * and appending "0115" gives "20260115". The remaining days from today's yyyyMMdd date to that
     * date fill the formatted string.
     */
    private void showDeviceInfoView() {
        this.deviceNameTextView.setText(this.deviceHelper.GetModelName());
        this.deviceNumberTextView.setText(this.deviceHelper.GetSerialNumber());

        // 有效期为生产日期加三年
        String productTime = deviceHelper.GetProductionDate();
        String curTermOfValidityTime = "";
        if (!TextUtils.isEmpty(productTime)) {
            // Assumes the first four characters of the production date are the year; parseInt
            // throws on anything non-numeric there.
            curTermOfValidityTime = String.valueOf(Integer.parseInt(productTime.substring(0, 4)) + 3) + productTime.substring(4);
        }
        String surplusDayTime = Util.CalcDiffDays("yyyyMMdd", Util.getCurrentTime("yyyyMMdd"), curTermOfValidityTime);
        this.deviceTermOfValidityTextView.setText(String.format(getString(R.string.termof_validity_time), Util.getYMDTime2(curTermOfValidityTime), surplusDayTime));
    }

    /**
     * On API 26 and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside
     * this app. Older versions use the overload without flags.
     */
    public void registerBoradcastReceiver() {
        //注册广播
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.norlevo.childhealth.hanhongdevice");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(connectStateBr, myIntentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectStateBr, myIntentFilter);
        }
    }

    /**
     * The searchBegined flag is guarded by this lock. It is true only between SearchStart and
     * SearchEnd, so a SearchFound outside that window is dropped.
     */
    private final Object searchMutex = new Object();
    boolean searchBegined = false;
    /**
     * Pending action for the settings-screen return: 0 none, 1 scan, 2 search.
     */
    private int connectState = 0;
    private final BroadcastReceiver connectStateBr = new BroadcastReceiver() {
        // Dispatches one helper event per broadcast. The event is read from the "device_event"
        // parcelable extra. Each branch catches and logs its own exceptions so one failed view
        // update does not stop the receiver. The search button stays disabled from SearchStart
        // until SearchEnd so a second search cannot start while one is running.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.norlevo.childhealth.hanhongdevice")) {
                DeviceEvent dev_event = intent.getExtras().getParcelable("device_event");

                if (dev_event.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.SearchStart) {
                    synchronized (searchMutex) {
                        try {
                            searchBegined = true;
                            // Disabling the button here, and not on click, ties it to the helper's
                            // actual search start.
                            searchImg.setEnabled(false);
                            searchHintTv.setText(R.string.device_searching);
                            searchHintTv.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (dev_event.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.SearchFound) {
                    synchronized (searchMutex) {
                        try {
                            if (!searchBegined) return;
                            actionSearchFount(dev_event);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (dev_event.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.SearchEnd) {
                    synchronized (searchMutex) {
                        try {
                            searchBegined = false;
                            // The hint stays visible after the search, now titling the
                            // found-device list.
                            searchHintTv.setText(R.string.discovered_title);
                            searchImg.setEnabled(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (dev_event.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceConnected) {
                    // Connection success shows the detail block and refreshes the device details
                    // from the helper.
                    try {
                        stateConnected();
                        DeviceManagerActivity.this.showDeviceInfoView();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (dev_event.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceDisconnected) {
                    // A disconnect hides only the details; the device card stays visible so the
                    // user can tap it to reconnect.
                    DeviceManagerActivity.this.actionDeviceDisconned();
                } else if (dev_event.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceUserLoginError) {
                    // Shows a one-button dialog with an empty title; its confirm action does
                    // nothing beyond closing it.
                    runOnUiThread(() -> {
                        UiUtil.showConfirmationOneButtonView(thisActivity, "", getString(R.string.password_incorrect_upgrade_firmware_first),
                                getString(R.string.confirm), () -> {

                                });
                    });
                }
            }
        }
    };

    /**
     * Checks a scanned code and returns a model name, or null if the code is invalid. It must be
     * exactly 14 characters: a known two-letter prefix followed by 12 hex digits. For example,
     * "ST" + "A1B2C3D4E5F6" passes, while a 13-character code, an unknown prefix or a "G" anywhere
     * in the digit part returns null.
     */
    public String checkScanCode(String content) {

        // A null content throws here, so the caller must pass a non-null string.
        if (content.length() != 14) return null;

        String result = "";
        String prefix = content.substring(0, 2);
        //息飞安听诊器
        if ("ST".equals(prefix)) {
            result = "Xinfeian";
        } else if ("DS".equals(prefix)) {
            //DS88
            result = "DS88";
        } else if ("EP".equals(prefix)) {
            //EARPHONE_EP001
            result = "EARPHONE_EP001";
        } else if ("PO".equals(prefix)) {
            //POP-3
            result = "POP-3";
        } else {
            return null;
        }

        //判断后面的字符串是否为十六进制字符串
        String macStr = content.substring(2);
        // Character.digit returns -1 for any character that is not a hex digit in either case.
        for (int i = 0; i < macStr.length(); i++) {
            if (Character.digit(macStr.charAt(i), 16) == -1) {
                return null;
            }
        }
        return result;
    }

    /**
     * Adds a found device unless its MAC is already listed. The event's args[0] is the name and
     * args[1] is the MAC, so a device seen twice during a search appears once. Only the new row is
     * notified, which keeps earlier rows as they are.
     */
    private void actionSearchFount(DeviceEvent dev_event) {
        String macAddress = (String) dev_event.args[1];
        String deviceName = (String) dev_event.args[0];
        Log.e("搜索到的新设备", macAddress + " " + deviceName);
        boolean canAdd = true;
        for (int i = 0; i < mDeviceList.size(); i++) {
            if (macAddress.equals(mDeviceList.get(i).getDeviceMac())) {
                canAdd = false;
                break;
            }
        }
        if (canAdd) {
            DeviceBean deviceBean = new DeviceBean(macAddress, deviceName);
            mDeviceList.add(deviceBean);
            adapter.notifyItemInserted(mDeviceList.size() - 1);
        }
    }


    /**
     * Extra values passed to the scanner activity; only BITMAP_CODE is sent from this class.
     */
    public static final int BITMAP_CODE = 333;
    public static final int MULTIPROCESSOR_ASYN_CODE = 555;
    public static final int MULTIPROCESSOR_SYN_CODE = 444;
    public static final String DECODE_MODE = "decode_mode";
    private static final int REQUEST_CODE_SCAN_MULTI = 0X11;
    /**
     * Handles three results. After a return from the app settings screen, the pending action
     * resumes if its permission is now granted. A valid QR scan is turned into a MAC and
     * connected. Request code 12 closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user is back from the system settings that the EasyPermissions AppSettingsDialog
        // opened: the permission is checked again and the action recorded in connectState is
        // resumed: 1 resumes scanning, 2 resumes searching.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (connectState == 1 && PermissionUtil.hasBluetoothScanPermission(thisActivity)) {
                this.actionToScan();
            }
            if (connectState == 2 && PermissionUtil.hasBluetoothSearchPermission(thisActivity)) {
                this.actionToBluetoothSearch();
            }
        }

        if (requestCode == REQUEST_CODE_SCAN_MULTI && resultCode == Activity.RESULT_OK && data != null) {
            String codedContent = data.getStringExtra("codedContent"); // 获取扫描结果
            String type = this.checkScanCode(codedContent);
            if (type == null) {
                UiUtil.hintShow(DeviceManagerActivity.this, getString(R.string.Invalid_QR_code), Toast.LENGTH_SHORT);
                return;
            }

            // 将十六进制串每两位以冒号分隔，转为 MAC 地址
            String macStr = codedContent.substring(2);
            Log.e("macStr地址", "为:" + macStr);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < macStr.length(); i += 2) {
                builder.append(macStr.substring(i, i + 2)).append(":");
            }
            builder = new StringBuilder(builder.substring(0, builder.length() - 1));
            Log.e("蓝牙设备为", "为:" + type + "," + builder);
            //连接蓝牙
            String mac = builder.toString();
            // Same order as a list pick: stop the search, connect, then update the shared fields,
            // preferences and views. The model name from the prefix is stored as the device name.
            deviceHelper.AbortSearch();
            deviceHelper.Connect(mac);
            FunctionMainActivity.deviceMac = mac;
            FunctionMainActivity.deviceName = type;
            // stateConnecting, called below, hides this view again, so the details appear only
            // after a DeviceConnected broadcast.
            this.deviceMessageView.setVisibility(View.VISIBLE);
            actionSaveMacName();
            this.stateConnecting();
            this.showDeviceInfo(mac, type);

        } else if (requestCode == 12) {
            finish();
        }
    }

    /**
     * Undoes what onStart and initView set up. unregisterReceiver throws IllegalArgumentException
     * when the receiver is not registered, so that case is logged and not rethrown.
     */
    @Override
    protected void onDestroy() {
        //取消网络注册广播监听
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        // Drops a pending delayed "no network" message so it does not fire after the screen is
        // gone.
        netWorkHandler.removeMessages(0);
        //取消广播receiver
        try {
            unregisterReceiver(connectStateBr);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Registers for network changes on each start; onDestroy unregisters.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * No network posts message 0 after one second, while any other state posts message 1 at once.
     * The delay means a message 0 still pending can be removed, as onDestroy does.
     */
    public void onNetWorkStateChange(NetWorkState state) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
        if (state == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Passes the result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this activity. It then resumes scan (103) or search (102) directly if
     * the permission is now held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, thisActivity);
        if (requestCode == 103 && PermissionUtil.hasBluetoothScanPermission(thisActivity)) {
            // 权限同意了
            this.actionToScan();
        }
        if (requestCode == 102 && PermissionUtil.hasBluetoothSearchPermission(thisActivity)) {
            // 权限同意了
            this.actionToBluetoothSearch();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * Builds a rationale from the denied permissions that have a hint: camera, fine location and
     * Bluetooth scan. Others add nothing. The dialog appears only when a permission is permanently
     * denied. It sends the user to app settings, and the return arrives in onActivityResult with
     * DEFAULT_SETTINGS_REQ_CODE.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        String title = getString(R.string.need_permissions);
        String content = "";
        StringBuilder rationale = new StringBuilder();
        for (String permission : perms) {
            switch (permission) {
                case Manifest.permission.CAMERA ->
                        rationale.append(getString(R.string.camera_permission_hint));
                case Manifest.permission.ACCESS_FINE_LOCATION ->
                        rationale.append(getString(R.string.location_permission_hint));
                case Manifest.permission.BLUETOOTH_SCAN ->
                        rationale.append(getString(R.string.find_device_permission_hint));
            }
        }
        content = rationale.toString();
        // A denial that can still be asked for shows nothing here; the next tap on scan or search
        // asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(thisActivity)
                    .setTitle(title)
                    .setRationale(content)
                    .build()
                    .show();
        }
    }

    /**
     * The rationale callbacks only log; the action resumes only from the permission or settings
     * result paths.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
    }
}
