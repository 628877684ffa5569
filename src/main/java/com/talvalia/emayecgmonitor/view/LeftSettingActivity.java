/*
 * Shows and edits the settings of a Bluetooth ECG recorder, plus two app-only display settings,
 * gain and speed. Device values live in mDeviceParamMap: readDeviceParam fills it through
 * BlueChain, the language, measure-time and heartbeat-sound handlers change it and call
 * writeDeviceParam, and updateDeviceParamUI turns it into labels, a snapshot and saved
 * preferences. The device edits and the record wipe run only after a successful read has set
 * mIsSyncDeviceParam; otherwise the user is offered a read. Each Bluetooth action passes the same
 * gates in order: location permission, location service, then an enabled adapter, and each detour
 * through a permission or settings screen resumes with a read. Gain and speed go only to
 * AppPreference.
 */
package com.talvalia.emayecgmonitor.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.velvolor.ecglib.BlueChain;
import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.utils.OptionsPickerViewUtils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class LeftSettingActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "LeftSettingActivity";

    /**
     * This activity itself, set in onCreate; the dialogs and AppPreference calls use it as their
     * context.
     */
    private Context mContext;
    private TextView setLanguageTv;
    private TextView setTimeTv;
    private RelativeLayout settingBtnRl;
    private TextView setApplanguageTv;
    private TextView setGainTv;
    private TextView setSpeedTv;

    /**
     * Holds the most recent gain, speed or measure-time dialog; each of those methods builds a new
     * one into it.
     */
    private AlertDialog alertDialog;

    /**
     * languages gets a "follow system" entry first and then six languages; devlanguages holds the
     * same six without it, and its index order matches both getDeviceLanguage and the picker
     * switch, from Chinese at 0 to Spanish at 5.
     */
    private List<String> languages = new ArrayList<>();
    private List<String> devlanguages = new ArrayList<>();

    /**
     * Request code for the system Bluetooth-enable screen; onActivityResult matches it and starts
     * a read on RESULT_OK.
     */
    final int REQUEST_ENABLE_BT = 10;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The one instance used by the read, write and remove calls, each given the adapter, this
     * activity, the name "EMAY" and a callback.
     */
    BlueChain mBlueChain = new BlueChain();


    /**
     * The progress HUD of the current Bluetooth action; each action replaces it, and only the
     * delayed dismiss of that same HUD sets it back to null.
     */
    private KProgressHUD hud;
    /**
     * Becomes true only when a read completes with code 0, and false when a read fails; a failed
     * write or removal leaves it as it is. Language, measure time, heartbeat sound and record
     * clearing check it before touching the device.
     */
    private boolean mIsSyncDeviceParam = false;
    /**
     * Working copy of the device parameters, using the keys "currentLanguage", "heartbeatSound"
     * and "saveTime" among whatever the read returns. Edits change it in place before
     * writeDeviceParam, which hands this same map to the library.
     */
    private HashMap<String, String> mDeviceParamMap = new HashMap<String, String>();
    // The values the device last confirmed, by a read or a write.
    private HashMap<String, String> mDeviceHeldParamMap = new HashMap<String, String>();
    /**
     * Set just before the location settings screen opens; the next onStart reads it and clears it.
     */
    private boolean mLocationAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initlanguageData must run before initView, because initView calls getDeviceLanguage,
        // which indexes devlanguages; with that list empty, devlanguages.get would throw.
        setContentView(R.layout.activity_left_setting);
        mContext = this;
        initlanguageData();
        initView();
    }

    /**
     * Rebuilds both language lists from string resources; clearing first keeps a second call from
     * doubling the entries.
     */
    private void initlanguageData() {
        if (languages.size() > 0) {
            languages.clear();
        }
        languages.add(getString(R.string.l_follow_system));
        languages.add(getString(R.string.l_zh));
        languages.add(getString(R.string.l_en));
        languages.add(getString(R.string.l_ger));
        languages.add(getString(R.string.l_ita));
        languages.add(getString(R.string.l_fr));
        languages.add(getString(R.string.l_spain));

        if(devlanguages.size() > 0 ) {
            devlanguages.clear();
        }

        devlanguages.add(getString(R.string.l_zh));
        devlanguages.add(getString(R.string.l_en));
        devlanguages.add(getString(R.string.l_ger));
        devlanguages.add(getString(R.string.l_ita));
        devlanguages.add(getString(R.string.l_fr));
        devlanguages.add(getString(R.string.l_spain));

    }

    @SuppressLint("DefaultLocale")
    private void initView() {
        setLanguageTv = findViewById(R.id.set_language_tv);
        setTimeTv = findViewById(R.id.set_time_tv);
        settingBtnRl = findViewById(R.id.setting_btn_rl);
        setApplanguageTv = findViewById(R.id.set_applanguage_tv);
        setGainTv = findViewById(R.id.set_gain_tv);
        setSpeedTv = findViewById(R.id.set_speed_tv);

        LinearLayout get1Layout = findViewById(R.id.setting_get1);
        LinearLayout get2Layout = findViewById(R.id.setting_get2);
        LinearLayout get3Layout = findViewById(R.id.setting_get3);
        LinearLayout get4Layout = findViewById(R.id.setting_get4);
        LinearLayout get5Layout = findViewById(R.id.setting_get5);
        LinearLayout get6Layout = findViewById(R.id.setting_get6);
        LinearLayout get7Layout = findViewById(R.id.setting_get7);

        Toolbar toolbar = findViewById(R.id.toolbar_contact_us);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Until a read finishes, the rows show the values that the last successful read or write
        // saved into AppPreference through updateDeviceParamUI.
        String deviceLanguage = AppPreference.getDeviceLanguage(mContext);
        int deviceMeasureLength = AppPreference.getDeviceMeasureLength(mContext);
        boolean heartBeatEnabled = AppPreference.getHeartBeatEnabled(mContext);

        setLanguageTv.setText(getDeviceLanguage(deviceLanguage));
        // For example, a stored length of 15 shows as "15S".
        setTimeTv.setText(deviceMeasureLength + "S");
        settingBtnRl.setBackgroundResource(heartBeatEnabled ? R.drawable.shape_setting_btn : R.drawable.shape_setting_btn2);

        // The app-language row always shows the follow-system label; nothing in this class changes
        // it.
        setApplanguageTv.setText(R.string.l_follow_system);

        // Gain modes 0, 1 and 2 map to user_40, user_41 and user_42; any other stored value leaves
        // the text from the layout. Speed below follows the same pattern with user_44 to user_46.
        if(AppPreference.getGainMode(mContext) == 0) {
            setGainTv.setText(getString(R.string.user_40));
        } else if(AppPreference.getGainMode(mContext) == 1) {
            setGainTv.setText(getString(R.string.user_41));
        } else if(AppPreference.getGainMode(mContext) == 2) {
            setGainTv.setText(getString(R.string.user_42));
        }

        if(AppPreference.getSpeedMode(mContext) == 0) {
            setSpeedTv.setText(getString(R.string.user_44));
        } else if(AppPreference.getSpeedMode(mContext) == 1) {
            setSpeedTv.setText(getString(R.string.user_45));
        } else if(AppPreference.getSpeedMode(mContext) == 2) {
            setSpeedTv.setText(getString(R.string.user_46));
        }

        // All seven rows share settingClick, which tells them apart by view id.
        get1Layout.setOnClickListener(settingClick);
        get2Layout.setOnClickListener(settingClick);
        get3Layout.setOnClickListener(settingClick);
        get4Layout.setOnClickListener(settingClick);
        get5Layout.setOnClickListener(settingClick);
        get6Layout.setOnClickListener(settingClick);
        get7Layout.setOnClickListener(settingClick);
    }

    /**
     * Maps a device language name, in any letter case, to its index in devlanguages and returns
     * that localized label. A name not listed keeps index 1, so "JAPANESE" shows the English
     * label, while "french" gives index 4 and the French label.
     */
    private String getDeviceLanguage(String deviceLanguage) {
        int select = 1;
        if(deviceLanguage.equalsIgnoreCase("CHINESE")) {
            select = 0;
        } else if (deviceLanguage.equalsIgnoreCase("ENGLISH")) {
            select = 1;
        } else if (deviceLanguage.equalsIgnoreCase("GERMAN")) {
            select = 2;
        } else if (deviceLanguage.equalsIgnoreCase("ITALIAN")) {
            select = 3;
        } else if (deviceLanguage.equalsIgnoreCase("FRENCH")) {
            select = 4;
        } else if (deviceLanguage.equalsIgnoreCase("SPANISH")) {
            select = 5;
        }
        return devlanguages.get(select);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every return to the foreground starts a new read of the device parameters, which
        // replaces the cached map if it succeeds; a return from the location settings screen with
        // location still off does not, so the user is not sent there again.
        boolean locationAsked = mLocationAsked;
        // The flag is cleared before the check, so only the first onStart after setLocationService
        // can skip the read.
        mLocationAsked = false;
        if (!locationAsked || isLocationEnable(this)) {
            readDeviceParam();
        }
    }

    View.OnClickListener settingClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.setting_get1) { // 语言
                // The picker lists devlanguages, so its select index is the same index that the
                // switch below uses.
                OptionsPickerViewUtils.showOptionsPickerViewPop(LeftSettingActivity.this, devlanguages, new OptionsPickerViewUtils.OnOptionsSelectLister() {
                    @Override
                    public void onOptionsSelect(String selectstr, int select) {
                        // The recorder-language row shows the pick from the picker's own list.
                        setLanguageTv.setText(devlanguages.get(select));

                        String language = "ENGLISH";
                        // The picker index lines up with devlanguages, which has no "follow
                        // system" entry.
                        switch (select) {
                            case 0:
                                language = "CHINESE";
                                break;
                            case 1:
                                language = "ENGLISH";
                                break;
                            case 2:
                                language = "GERMAN";
                                break;
                            case 3:
                                language = "ITALIAN";
                                break;
                            case 4:
                                language = "FRENCH";
                                break;
                            case 5:
                                language = "SPANISH";
                                break;
                        }
                        // The label was already set above, in both branches; without a sync it
                        // keeps showing the pick until the next read redraws it.
                        if(mIsSyncDeviceParam){
                            // 更新数据
                            mDeviceParamMap.put("currentLanguage", language);
                            writeDeviceParam();
                        } else {
                            syncDeviceParamDialog();
                        }
                    }
                });

            } else if (view.getId() == R.id.setting_get2) { // 心率测量时
                setTimeDialog();
            } else if (view.getId() == R.id.setting_get3) { // 心率声音
                if(mIsSyncDeviceParam){
                    // 更新数据
                    String heartbeatSound = mDeviceParamMap.get("heartbeatSound");
                    if(heartbeatSound == null) {
                        heartbeatSound = "OPEN";
                    }

                    if(heartbeatSound.equalsIgnoreCase("OPEN")) {
                        heartbeatSound = "CLOSE";
                    } else {
                        heartbeatSound = "OPEN";
                    }

                    mDeviceParamMap.put("heartbeatSound", heartbeatSound);
                    writeDeviceParam();
                } else {
                    syncDeviceParamDialog();
                }
            } else if (view.getId() == R.id.setting_get5) { // Gain
                setGainDialog();
            } else if (view.getId() == R.id.setting_get6) { // Speed
                setSpeedDialog();
            } else if (view.getId() == R.id.setting_get7) {
                //清空记录
                alert = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.settings_clear_title_tips)
                        .setMessage(R.string.settings_clear_content_tips)
                        //设置确定按钮
                        .setPositiveButton(R.string.register_6, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The wipe runs only after a successful read; otherwise the user
                                // is offered a read instead.
                                if(mIsSyncDeviceParam){
                                    removeDeviceData();
                                } else {
                                    syncDeviceParamDialog();
                                }
                            }
                        })
                        //设置取消按钮
                        .setNegativeButton(R.string.register_18, null)
                        .create();
                alert.show();
            }
        }
    };

    /**
     * Shows the three gain choices with the stored mode preselected; a stored value outside 0 to 2
     * preselects index 1. The pick is saved only to AppPreference and shown in the row; it is
     * never sent to the device.
     */
    private void setGainDialog()
    {
        String items[] = new String[]{getString(R.string.user_40), getString(R.string.user_41), getString(R.string.user_42)};
        int select = 1;
        int gainMode = AppPreference.getGainMode(mContext);

        if(gainMode >= 0 && gainMode <= 2) {
            select = gainMode;
        }

        alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.user_17)
                .setSingleChoiceItems(items, select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Any index other than 0 or 2 saves mode 1.
                        if (which == 0) {
                            AppPreference.saveGainMode(mContext, 0);
                            setGainTv.setText(R.string.user_40);
                        } else if (which == 2) {
                            AppPreference.saveGainMode(mContext, 2);
                            setGainTv.setText(R.string.user_42);
                        } else {
                            AppPreference.saveGainMode(mContext, 1);
                            setGainTv.setText(R.string.user_41);
                        }

                    }
                })
                .setNegativeButton(R.string.main_7, null)
                .create();
        alertDialog.show();
    }

    /**
     * Works like setGainDialog, but for the speed modes, with user_44 to user_46 as labels.
     */
    private void setSpeedDialog()
    {
        String items[] = new String[]{getString(R.string.user_44), getString(R.string.user_45), getString(R.string.user_46)};
        int select = 1;
        int speedMode = AppPreference.getSpeedMode(mContext);

        if(speedMode >= 0 && speedMode <= 2) {
            select = speedMode;
        }

        alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.user_18)
                .setSingleChoiceItems(items, select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            AppPreference.saveSpeedMode(mContext, 0);
                            setSpeedTv.setText(R.string.user_44);
                        } else if (which == 2) {
                            AppPreference.saveSpeedMode(mContext, 2);
                            setSpeedTv.setText(R.string.user_46);
                        } else {
                            AppPreference.saveSpeedMode(mContext, 1);
                            setSpeedTv.setText(R.string.user_45);
                        }
                    }
                })
                .setNegativeButton(R.string.main_7, null)
                .create();
        alertDialog.show();
    }

    /**
     * Offers the three measure lengths, ble_15 to ble_17; the third is always preselected,
     * whatever the device holds. A pick is written to the device only after a sync.
     */
    private void setTimeDialog() {
        String items[] = new String[]{getString(R.string.ble_15), getString(R.string.ble_16), getString(R.string.ble_17)};
        AppPreference.getSpeedMode(mContext);

        alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.user_14)
                .setSingleChoiceItems(items, 2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if(mIsSyncDeviceParam){
                            // Index 0 maps to "TENSECONDS", 2 to "THIRTYSECONDS" and anything else
                            // to "FIFTEENSECONDS"; updateDeviceParamUI turns these strings into
                            // 10, 15 and 30 seconds.
                            if (which == 0) {
                                mDeviceParamMap.put("saveTime", "TENSECONDS");
                            } else if (which == 2) {
                                mDeviceParamMap.put("saveTime", "THIRTYSECONDS");
                            } else {
                                mDeviceParamMap.put("saveTime", "FIFTEENSECONDS");
                            }
                            // 更新数据
                            writeDeviceParam();
                        } else {
                            syncDeviceParamDialog();
                        }


                    }
                })
                .setNegativeButton(R.string.main_7, null)
                .create();
        alertDialog.show();
    }

    /**
     * Shared by the clear-records dialog and the sync prompt; each builds a new dialog into it.
     */
    private AlertDialog alert = null;
    /**
     * Shown when a device edit or the wipe is tried before a successful read; OK starts
     * readDeviceParam, and Cancel only closes the dialog. The edit that led here is not retried
     * after the read.
     */
    @SuppressLint("ResourceAsColor")

    void syncDeviceParamDialog(){
        alert = null;
        alert = new AlertDialog.Builder(mContext)
                .setTitle("Message")
                .setMessage("Please synchronize the device data first.")
                //设置确定按钮
                .setPositiveButton(R.string.register_6, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        readDeviceParam();
                    }
                })
                //设置取消按钮
                .setNegativeButton(R.string.register_18, null)
                .create();
        alert.show();
    }

    /**
     * Redraws the device rows from mDeviceParamMap, snapshots the map into mDeviceHeldParamMap and
     * saves language, length and heartbeat sound to AppPreference for the next onCreate. It
     * expects "heartbeatSound" and "saveTime" to be present; it runs after a successful read,
     * after every write result and after a successful removal.
     */
    @SuppressLint("SetTextI18n")
    void updateDeviceParamUI()
    {
        // update UI
        Log.i(TAG, "updateDeviceParamUI: " + mDeviceParamMap);
        boolean heartBeatEnabled = mDeviceParamMap.get("heartbeatSound").equalsIgnoreCase("OPEN");
        String saveTime = mDeviceParamMap.get("saveTime");
        // A saveTime outside the three known strings leaves 0, shown as "0S" and saved as length
        // 0; "fifteenseconds", for example, gives 15 and "15S".
        int measureSeconds = 0;
        if(saveTime.equalsIgnoreCase("TENSECONDS")) {
            measureSeconds = 10;
        } else if(saveTime.equalsIgnoreCase("FIFTEENSECONDS")) {
            measureSeconds = 15;
        } else if(saveTime.equalsIgnoreCase("THIRTYSECONDS")) {
            measureSeconds = 30;
        }
        String currentLanguage = mDeviceParamMap.get("currentLanguage");
        // A map without "currentLanguage" falls back to "ENGLISH", which is also the value that
        // gets saved.
        if(currentLanguage == null) {
            currentLanguage = "ENGLISH";
        }

        setLanguageTv.setText(getDeviceLanguage(currentLanguage));
        setTimeTv.setText(measureSeconds + "S");
        settingBtnRl.setBackgroundResource(heartBeatEnabled ? R.drawable.shape_setting_btn : R.drawable.shape_setting_btn2);

        // A new map, so later edits to mDeviceParamMap do not change the snapshot that a failed
        // write restores from.
        mDeviceHeldParamMap = new HashMap<String, String>(mDeviceParamMap);
        AppPreference.saveDeviceLanguage(mContext, currentLanguage);
        AppPreference.saveDeviceMeasureLength(mContext, measureSeconds);
        AppPreference.saveHeartBeatEnabled(mContext, heartBeatEnabled);
    }
    /**
     * 是否拥有定位权限
     *
     * @return boolean
     */
    boolean isHasLocationPermission() {
        // Both coarse and fine location must be granted. If they are not, the request is started
        // and false is returned at once; the answer arrives later through
        // onRequestPermissionsResult and EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied.
        String[] perms = { Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        }
        EasyPermissions.requestPermissions(this, PERMISSION_LOCATION_MSG, PERMISSION_LOCATION_CODE, perms);
        return false;
    }

    String PERMISSION_LOCATION_MSG = "Please allow the access to location in order to enable bluetooth scanning function.";
    int PERMISSION_LOCATION_CODE = 10001;

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(this, "[App] Permission application is successful!", Toast.LENGTH_SHORT).show();

        // A grant always leads to a read, even when a write or removal was what asked for the
        // permission.
        readDeviceParam();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // If the user chose not to be asked again, the EasyPermissions settings dialog opens; its
        // return reaches onActivityResult under DEFAULT_SETTINGS_REQ_CODE, which only shows a
        // toast and starts no read.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
        else{
            Toast.makeText(this, "[App] Permission request failed!", Toast.LENGTH_SHORT).show();
        }
    }



    private static final int REQUEST_CODE_LOCATION_SETTINGS = 12;

    /**
     * True when either the network or the GPS location provider is on; one of them is enough.
     */
    public static final boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkProvider || gpsProvider)
            return true;
        return false;
    }

    /**
     * 设置定位服务
     */
    private void setLocationService() {
        // 跳转到系统定位设置界面
        mLocationAsked = true;
        // onActivityResult has no branch for REQUEST_CODE_LOCATION_SETTINGS; the follow-up read
        // happens in onStart through mLocationAsked.
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result to EasyPermissions, which turns it into calls to the
        // PermissionCallbacks methods above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult: requestCode" + requestCode + ", resultCode:" + resultCode);
        // On RESULT_OK from the Bluetooth-enable screen a read starts, even if the interrupted
        // action was a write or a removal; a refusal ends with a toast.
        if (requestCode == REQUEST_ENABLE_BT) { // 蓝牙
            Log.i(TAG, "onActivityResult: " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                readDeviceParam();
            } else {
                Toast.makeText(this, "Failed to turn on Bluetooth", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (EasyPermissions.hasPermissions(this, PERMS)) {
                Toast.makeText(this, "[Setting] Permission application is successful!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "[Setting] Permission request failed!", Toast.LENGTH_LONG).show();
            }
        }
    }
    String[] PERMS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Checks permission before the location service: a missing permission starts the request, a
     * switched-off service opens the location settings, and either way false is returned so the
     * caller stops.
     */
    public boolean isOpenGPRS() {
        if (!isHasLocationPermission())return false;

        if (!isLocationEnable(this)){
            setLocationService();
            return false;
        }
        return true;
    }
    void readDeviceParam() {

        // Below API 23 the permission and location gates are skipped, and only Bluetooth is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isOpenGPRS()) return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter, meaning no Bluetooth hardware, takes the same branch as a disabled one.
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Ensures Bluetooth is available on the device and it is enabled. If not, displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            Log.i(TAG, "startScan: MainActivity");

            // The HUD does not dismiss on its own; only the delayed runnable in onComplete closes
            // it.
            hud = KProgressHUD.create(this)
                  .setAutoDismiss(false)
                  .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                  .setMaxProgress(100)
                  .setLabel("Scanning...")
                  .show();

            // Scans for a device under the name "EMAY" and reports back through two callbacks;
            // both post their work with runOnUiThread, so views and fields change on the main
            // thread.
            mBlueChain.getDeviceParam(bluetoothAdapter, this, "EMAY", new BlueChain.EcgGetDeviceParamCallback() {
                @Override
                public void onDidScannedDevice(String name, String address) {
                    Log.i(TAG, "onDidScannedDevice  address: "+address);
                    // update UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // hud is read as a field here, so this labels whichever HUD is current
                            // when the runnable runs.
                            hud.setLabel("Connect...");
                        }
                    });
                }

                @Override
                public void onComplete(final HashMap<String, String> map, final int code, final String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 0 means success; any other code leaves the cached map
                            // untouched, clears the sync flag and shows msg in the HUD.
                            if(code==0) {
                                // Clearing and then calling putAll makes the map exactly what the
                                // device returned, with no keys left from an earlier read or edit.
                                mDeviceParamMap.clear();
                                mDeviceParamMap.putAll(map);
                                // updateDeviceParamUI runs before the flag is set, and it also
                                // refreshes the snapshot that a later failed write falls back to.
                                updateDeviceParamUI();
                                mIsSyncDeviceParam = true;
                                hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                                hud.setProgress(100);
                                hud.setLabel("Complete");
                            } else {
                                mIsSyncDeviceParam = false;
                                hud.setLabel(msg);
                            }

                            Log.i(TAG, "run: complete msg:"+msg);
                            // The HUD stays up for 1280 ms so that "Complete" or the error message
                            // can be read, then it is dropped; a newer one from an edit started
                            // meanwhile stays up. The next scan creates a new one.
                            final KProgressHUD doneHud = hud;
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    doneHud.dismiss();
                                    if (hud == doneHud) hud = null;
                                }
                            }, 1280);
                        }
                    });
                }
            });
        }
    }


    /**
     * Writes mDeviceParamMap to the device. It uses the same permission and Bluetooth gates as
     * readDeviceParam.
     */
    void writeDeviceParam() {

        // These are the same gates as in readDeviceParam. If any gate stops this call, the edit
        // stays in mDeviceParamMap until the read started by the recovery paths replaces it; the
        // write itself does not run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isOpenGPRS()) return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Ensures Bluetooth is available on the device and it is enabled. If not, displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            Log.i(TAG, "startScan: MainActivity");

            hud = KProgressHUD.create(this)
                  .setAutoDismiss(false)
                  .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                  .setMaxProgress(100)
                  .setLabel("Scanning...")
                  .show();

            mBlueChain.setDeviceParam(bluetoothAdapter,  this, "EMAY", new BlueChain.EcgSetDeviceParamCallback() {
                @Override
                public void onDidScannedDevice(String name, String address) {
                    Log.i(TAG, "onDidScannedDevice  address: "+address);
                    // update UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hud.setLabel("Connect...");
                        }
                    });
                }

                @Override
                public HashMap<String, String> onSetDeviceParam() {
                    // Hands over the live map, so the library writes the map as the click handlers
                    // edited it.
                    return mDeviceParamMap;
                }

                @Override
                public void onComplete(final int code, final String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(code==0) {
                                // On success the new values become the snapshot and are saved to
                                // AppPreference.
                                updateDeviceParamUI();
                                hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                                hud.setProgress(100);
                                hud.setLabel("Complete");
                            } else {
                                // The device kept its values, so the map and the labels go back
                                // to them.
                                mDeviceParamMap.clear();
                                // For example, if a heartbeat flip from "OPEN" to "CLOSE" fails,
                                // the map gets "OPEN" back and the button background returns to
                                // shape_setting_btn.
                                mDeviceParamMap.putAll(mDeviceHeldParamMap);
                                updateDeviceParamUI();
                                hud.setLabel(msg);
                            }

                            Log.i(TAG, "run: complete msg:"+msg);
                            // As in readDeviceParam, the HUD is captured, so the delayed dismiss
                            // closes only this HUD.
                            final KProgressHUD doneHud = hud;
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    doneHud.dismiss();
                                    if (hud == doneHud) hud = null;
                                }
                            }, 1280);
                        }
                    });
                }
            });
        }
    }


    /**
     * Asks the device to remove its stored data. It has the same gates as readDeviceParam, and it
     * redraws from the cached map when it succeeds.
     */
    void removeDeviceData() {

        // Reached only from the clear-records dialog once mIsSyncDeviceParam is true; if a gate
        // stops it, the recovery paths lead to a read and not to the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isOpenGPRS()) return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Ensures Bluetooth is available on the device and it is enabled. If not, displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            Log.i(TAG, "startScan: MainActivity");

            hud = KProgressHUD.create(this)
                  .setAutoDismiss(false)
                  .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                  .setMaxProgress(100)
                  .setLabel("Scanning...")
                  .show();

            mBlueChain.removeDeviceData(bluetoothAdapter,  this, "EMAY", new BlueChain.EcgRemoveDeviceDataCallback() {
                @Override
                public void onDidScannedDevice(String name, String address) {
                    Log.i(TAG, "onDidScannedDevice  address: "+address);
                    // update UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hud.setLabel("Connect...");
                        }
                    });
                }


                @Override
                public void onComplete(final int code, final String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(code==0) {
                                // The map is not read again here, so the rows and AppPreference
                                // keep the last values that were read or written.
                                updateDeviceParamUI();
                                hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                                hud.setProgress(100);
                                hud.setLabel("Complete");
                            } else {
                                // A failed removal shows msg and leaves the map, the snapshot and
                                // the sync flag unchanged.
                                hud.setLabel(msg);
                            }

                            Log.i(TAG, "run: complete msg:"+msg);
                            final KProgressHUD doneHud = hud;
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    doneHud.dismiss();
                                    if (hud == doneHud) hud = null;
                                }
                            }, 1280);
                        }
                    });
                }
            });
        }
    }

}
