/*
 * Runs a live ECG collection screen. It wires a helper obtained from
 * EcgOpenApiHelper.getInstance() to a real-time trace view, connects a device by Bluetooth (from
 * saved preferences or a picker activity) or shows a USB one, and starts and stops timed records.
 * Record and connection callbacks post Handler messages so that label updates run on the main
 * looper. Between recordStart and recordEnd the raw packets are buffered in an EcgDataSource,
 * which recordEnd writes to a .ecg file before savePng draws a PNG on a worker thread. The review
 * screen opens only after both the file save and the statistics callback have filled in their
 * parts.
 */
package com.dorrobex.modulesnaposapi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrobex.modulesnaposapi.APIModuleSnap;
import com.dorrobex.modulesnaposapi.R;
import com.dorrobex.modulesnaposapi.ui.BluetoothDeviceListActivity;
import com.dorrobex.modulesnaposapi.ui.MainActivity;
import com.dorrobex.modulesnaposapi.utils.CommUtil;
import com.dorrobex.modulesnaposapi.utils.EcgDataSource;
import com.dorrobex.modulesnaposapi.utils.EcgFile;
import com.dorrobex.modulesnaposapi.utils.EcgPicHelper;
import com.dorrobex.modulesnaposapi.utils.Preference;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.ecgbrowser.EcgBrowserInteractive;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Handles clicks for the four action labels itself, and casts its host to MainActivity in
 * onCreate, so it can only be hosted by that activity.
 */
public class CollectFragment extends Fragment implements View.OnClickListener {

    private MainActivity activity;
    /**
     * Packets received since the last recordStart; it is only logged at recordEnd.
     */
    private int countEcg = 0;
    /**
     * Sample rate passed to each new EcgDataSource; it stays 0 until a connection sets it.
     */
    private int ecgSample = 0;
    /**
     * Latest heart rate from the recorder, stored without a range check and read by the savePng
     * worker thread.
     */
    private int lastHeartRate = 0;
    private RealTimeEcgBrowser mEcgBrowser;
    public static boolean isUsbPlugIn = false;

    private AlertDialog mConnectDialog;
    private AlertDialog mLeadLostDialog;
    private BluetoothDevice device;
    private ProgressDialog mWaitDialog;
    /**
     * Request code for the device picker; onActivityResult only acts on this code.
     */
    public static final int REQUEST_CODE = 0x3e8;
    private EcgOpenApiHelper mOsdkHelper;
    private TextView mHRTV;
    private TextView mRRTV;
    private TextView mBatteryTV;
    private TextView mCounterTV;
    private TextView mSpeedTV;
    private TextView mGainTV;
    private TextView mAccTV;
    private TextView mRhythmPercentTV;
    private TextView mStartRecordTV;
    private TextView mStopRecordTV;
    private TextView mConnectTV;
    private TextView mDisconnectTV;
    private TextView mDeviceStatusTV;

    private View mBatteryView;
    private View mAccView;

    private EcgDataSource recordData = null;
    /**
     * Path of the last saved .ecg file, or empty after a failed save; recordStatistics copies it
     * into the review bundle.
     */
    private String showDataFile;
    /**
     * True while a lead-off warning is showing, so repeated lead-off messages don't show the
     * dialog again.
     */
    public boolean isShowWarn = false;
    /**
     * Time of the last lead reattach; a new lead-off warning is held back until more than 5000 ms
     * have passed since then. At 0, the first lead-off always passes the check.
     */
    public static long leadLostTime = 0;
    /**
     * Filled by recordStatistics and cleared by recordStart; showReview needs it non-null.
     */
    private Bundle reviewFileBundle;
    private String deviceSN = "";
    /**
     * Set by recordEnd when EcgFile.write succeeds and reset by recordStart; showReview needs it
     * true.
     */
    private boolean isSaveFileOk = false;

    public static final int ECG_GAIN_SPEED = 10001;
    public static final int ECG_HEART = 10002;
    public static final int ECG_RR = 10003;
    public static final int ECG_BATTERY = 10004;
    public static final int ECG_COUNTER = 10006;
    public static final int ECG_SHOW_DATA = 10007;// 存在数据显示。
    public static final int ECG_STATISTICS_RESULT = 10008;// 统计结果
    public static final int ECG_ACC = 10009;
    public static final int LEAD_LOST = 10010;
    /**
     * Bound to the main looper, so callbacks can post here and have the views changed on the main
     * thread. msg.what selects one of the codes above, and unknown codes are ignored.
     */
    Handler mDisplayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ECG_GAIN_SPEED:
                    // Values arrive scaled by ten, for example arg2 of 250 shows 25.0 mm/s and
                    // arg1 of 100 shows 10.0 mm/mV.
                    float speed = msg.arg2 / 10.0F;
                    float gain = msg.arg1 / 10.0F;
                    mSpeedTV.setText("走速" + speed + " mm/s");
                    mGainTV.setText("增益" + gain + " mm/mV");
                    break;
                case ECG_HEART:
                    int hr = msg.arg1;
                    // Rates outside 1 to 355 are folded to 0 and shown as dashes, so both 0 and
                    // 400 display ---.
                    if (hr < 1 || hr > 355) {
                        hr = 0;
                    }
                    if (hr != 0) {
                        mHRTV.setText("" + hr);
                    } else {
                        mHRTV.setText("---");
                    }
                    break;
                case ECG_RR:
                    // An interval of 10000 or more blanks both the RR and the rhythm labels with
                    // dashes. Smaller values show the interval and the helper's rrIndicator result
                    // with a percent sign.
                    if (msg.arg1 >= 10000) {
                        mRRTV.setText("---");
                        mRhythmPercentTV.setText("---");
                    } else {
                        mRRTV.setText("" + msg.arg1);
                        mRhythmPercentTV.setText(mOsdkHelper.rrIndicator(msg.arg1) + "%");
                    }
                    break;
                case ECG_BATTERY:
                    // Shows the level out of 3, so 2 reads 2/3. At level 0 the low-battery text is
                    // put in front of 0/3.
                    mBatteryTV.setText(msg.arg1 + "/3");
                    if (msg.arg1 == 0) {
                        mBatteryTV.setText("电量不足：" + mBatteryTV.getText());
                    }
                    break;
                case ECG_COUNTER:
                    mCounterTV.setText("" + msg.arg1);
                    break;
                case ECG_ACC:
                    // obj is the x/y/z text built in addAccelerate; a null obj leaves the previous
                    // text.
                    String s = (String) msg.obj;
                    if (s != null) {
                        mAccTV.setText(s);
                    }
                    break;
                case ECG_SHOW_DATA:
                    // Posted both by recordEnd after a successful save and by recordStatistics.
                    // showReview only opens the review once the save flag and the bundle are both
                    // set, so whichever message comes second triggers it, while each one clears
                    // the live display.
                    clearValue();
                    showReview();
                    break;
                case LEAD_LOST:
                    // Lead state is only acted on during a record. A lead-off message shows the
                    // dialog only if it is not already up, no warning is pending, and more than 5
                    // seconds have passed since the last reattach. A reattach dismisses the
                    // dialog, clears the flag and restarts that 5-second window.
                    if (mOsdkHelper.isRunningRecord()) {
                        boolean isOff = (Boolean) msg.obj;
                        if (isOff) {
                            if (!mLeadLostDialog.isShowing() && !isShowWarn) {
                                if (System.currentTimeMillis() - leadLostTime > 5000) {
                                    isShowWarn = true;
                                    mLeadLostDialog.show();
                                }
                            }
                        } else {
                            mLeadLostDialog.dismiss();
                            isShowWarn = false;
                            leadLostTime = System.currentTimeMillis();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Gain and speed changes from the trace view are routed through the handler so that the speed
     * and gain labels are set on the main looper.
     */
    EcgBrowserInteractive mEcgBrowserInteractive = new EcgBrowserInteractive() {

        @Override
        public void onChangeGainAndSpeed(int gain, int speed) {
            mDisplayHandler.obtainMessage(ECG_GAIN_SPEED, gain, speed).sendToTarget();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView builds its dialogs with this activity, so the cast here has to happen before
        // onCreateView runs.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collect, container, false);
        // The order matters. initView binds mEcgBrowser, initEcgBrowser configures it, and initSdk
        // hands it to the helper. Only then is the helper asked whether a device is already
        // connected; if none is, the saved Bluetooth device is tried.
        initView(view);
        initEcgBrowser();
        initSdk();
        if (mOsdkHelper.isDeviceConnected()) {
            updateUi(true);
        } else {
            updateUi(false);
            autoConnectBluetooth();
        }
        return view;
    }

    protected void initView(View view) {

        ((TextView) view.findViewById(R.id.tv_top_title)).setText("采集");
        mHRTV = (TextView) view.findViewById(R.id.tv_hr);
        mRRTV = (TextView) view.findViewById(R.id.tv_rr);
        mBatteryTV = (TextView) view.findViewById(R.id.tv_battery);
        mCounterTV = (TextView) view.findViewById(R.id.tv_counter);
        mSpeedTV = (TextView) view.findViewById(R.id.tv_speed);
        mGainTV = (TextView) view.findViewById(R.id.tv_gain);
        mRhythmPercentTV = (TextView) view.findViewById(R.id.tv_rhythm_percent);
        mDeviceStatusTV = (TextView) view.findViewById(R.id.tv_device_status);
        mAccTV = (TextView) view.findViewById(R.id.tv_acc);

        mBatteryView = view.findViewById(R.id.view_battery);
        mAccView = view.findViewById(R.id.view_acc);

        mEcgBrowser = (RealTimeEcgBrowser) view.findViewById(R.id.ecgBrowser);
        mEcgBrowser.setEcgBrowserInteractive(mEcgBrowserInteractive);

        mStartRecordTV = (TextView) view.findViewById(R.id.tv_start_record);
        mStopRecordTV = (TextView) view.findViewById(R.id.tv_stop_record);
        mConnectTV = (TextView) view.findViewById(R.id.tv_connect);
        mDisconnectTV = (TextView) view.findViewById(R.id.tv_disconnect);

        mStartRecordTV.setOnClickListener(this);
        mStopRecordTV.setOnClickListener(this);
        mConnectTV.setOnClickListener(this);
        mDisconnectTV.setOnClickListener(this);

        // The dialogs are built once and reused. The wait dialog can't be cancelled by the user
        // and is dismissed by recordStart or startFailed.
        mWaitDialog = new ProgressDialog(activity);
        mWaitDialog.setMessage("即将开始测量，请保持好正确的测量姿势");
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);

        mConnectDialog = new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage("连接蓝牙设备中").create();
        mLeadLostDialog = new AlertDialog.Builder(activity).setTitle("导联脱落提示").setMessage("您的设备可能脱落，请正确使用设备。")
                .setPositiveButton("确定", null).create();

        // All device controls start visible; updateUi hides them again when a USB device is
        // connected.
        mConnectTV.setVisibility(View.VISIBLE);
        mDisconnectTV.setVisibility(View.VISIBLE);
        mBatteryView.setVisibility(View.VISIBLE);
        mAccView.setVisibility(View.VISIBLE);

        mDeviceStatusTV.setText("未连接");
    }

    public void initEcgBrowser() {
        // Default trace settings are speed 25, gain 10 and sample rate 200. updateUi replaces the
        // rate with the connected device's own rate.
        mEcgBrowser.setSpeedAndGain(25, 10);
        mEcgBrowser.setSample(200);
        mEcgBrowser.showFps(false);
        mEcgBrowser.clearEcg();
        setScreenSize();
    }

    public void initSdk() {
        // The helper comes from getInstance(), so it may already hold a connection when the view
        // is created, which onCreateView checks. The browser, filter setting and callbacks are set
        // on it each time the view is built.
        mOsdkHelper = EcgOpenApiHelper.getInstance();
        mOsdkHelper.setOpenBaseLineRebuild(Preference.getInstance().getFilter());
        mOsdkHelper.setEcgBrowser(mEcgBrowser);
        mOsdkHelper.setRecordCallback(mRecordCallback);
        APIModuleSnap.setConnectCallback(mConnectCallback);
    }

    /**
     * Does nothing when the device has no Bluetooth adapter. When the adapter is off, this only
     * asks to enable it and does not try the saved device on this pass.
     */
    public void autoConnectBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                Log.i("自动连接蓝牙设备", "蓝牙已打开");
                connectBluetooth(Preference.getInstance().getBluetoothMac(),
                        Preference.getInstance().getBluetoothType());
            } else {
                Log.i("自动连接蓝牙设备", "蓝牙未打开，开启蓝牙");
                mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * An empty MAC, as stored after a USB connection, skips both the dialog and the connect.
     * Otherwise the dialog stays up until a connect or disconnect callback dismisses it.
     */
    public void connectBluetooth(String mac, int type) {
        if (!TextUtils.isEmpty(mac)) {
            mConnectDialog.show();
            mOsdkHelper.connectBluetooth(mac, type);
        }
    }

    /**
     * Reapplies the baseline filter preference to the helper; before initSdk has run, the helper
     * is null and nothing happens.
     */
    public void setFilter() {
        if (mOsdkHelper != null) {
            mOsdkHelper.setOpenBaseLineRebuild(Preference.getInstance().getFilter());
        }
    }

    EcgOpenApiCallback.ConnectCallback mConnectCallback = new EcgOpenApiCallback.ConnectCallback() {

        @Override
        public void deviceSocketConnect(int sample) {
            mConnectDialog.dismiss();
            ecgSample = sample;
            updateUi(true);
        }

        @Override
        public void deviceSocketDisconnect(ConnectErr errInfo) {
            // errInfo's message is shown to the user before the UI switches to its disconnected
            // state.
            mConnectDialog.dismiss();
            activity.toast("设备断开," + errInfo.getMsg());
            updateUi(false);
        }
    };

    /**
     * Called 3000 ms after the start button is pressed; the helper then reports progress through
     * mRecordCallback.
     */
    public void startRecord(EcgOpenApiHelper.RECORD_MODE mode) {
        mOsdkHelper.startRecord(mode);
    }

    /**
     * Switches the controls between connected and disconnected states and keeps the saved
     * Bluetooth device in step with the connection type.
     */
    private void updateUi(boolean isConnected) {

        if (isConnected) {
            activity.toast("设备连接！");
            // getDeviceSN is read for the label and again for deviceSN, which later goes into the
            // review bundle as DEVICE_SN.
            mDeviceStatusTV.setText("设备号:" + mOsdkHelper.getDeviceSN());
            deviceSN = mOsdkHelper.getDeviceSN();

            ecgSample = mOsdkHelper.getEcgSample();
            mEcgBrowser.setSample(ecgSample);

            // USB devices hide the battery, motion and connect controls and clear the saved
            // Bluetooth device, so the next autoConnectBluetooth finds an empty MAC and does
            // nothing.
            if (mOsdkHelper.getDeviceType() == EcgOpenApiHelper.DEVICE.CONNECT_TYPE_USB) {
                mBatteryView.setVisibility(View.GONE);
                mAccView.setVisibility(View.GONE);
                mConnectTV.setVisibility(View.GONE);
                mDisconnectTV.setVisibility(View.GONE);
                // 清除当前蓝牙连接信息
                Preference.getInstance().setBluetoothMac("");
                Preference.getInstance().setBluetoothType(0);
            } else if (mOsdkHelper.getDeviceType() == EcgOpenApiHelper.DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL) {
                mBatteryView.setVisibility(View.VISIBLE);
                mAccView.setVisibility(View.VISIBLE);
                mConnectTV.setVisibility(View.VISIBLE);
                mDisconnectTV.setVisibility(View.VISIBLE);

                // 保存当前蓝牙连接信息
                if (device != null) {
                    Preference.getInstance().setBluetoothMac(device.getAddress());
                    Preference.getInstance().setBluetoothType(device.getType());
                }
            }
        } else {
            // A record still open when the connection drops is stopped before the display is
            // cleared.
            if (mOsdkHelper.isRunningRecord()) {
                mOsdkHelper.stopRecord();
            }
            mDeviceStatusTV.setText("已断开");

            mBatteryView.setVisibility(View.VISIBLE);
            mAccView.setVisibility(View.VISIBLE);
            mConnectTV.setVisibility(View.VISIBLE);
            mDisconnectTV.setVisibility(View.VISIBLE);
            clearValue();// 清空界面数据
        }
    }

    /**
     * Blanks the live values and the trace but leaves the speed, gain and device status labels,
     * which are set elsewhere.
     */
    public void clearValue() {
        mHRTV.setText("");
        mRRTV.setText("");
        mAccTV.setText("");

        mBatteryTV.setText("");
        mRhythmPercentTV.setText("");
        mCounterTV.setText("");

        mEcgBrowser.clearEcg();
    }

    /**
     * Record lifecycle callbacks. Display changes go through mDisplayHandler, while the packet
     * buffer, the file fields and the bundle are written directly from the callback.
     */
    EcgOpenApiCallback.RecordCallback mRecordCallback = new EcgOpenApiCallback.RecordCallback() {

        @Override
        public void recordTime(int second) {
            Log.v("recordTime", "second=" + second);
            // The -1 is filler; the ECG_COUNTER case only reads arg1.
            mDisplayHandler.obtainMessage(ECG_COUNTER, second, -1).sendToTarget();
        }

        @Override
        public void recordStatistics(String id, int averageHeartRate, int[] heartRectPercentages,
                                     int[] rhythmRectPercentages, int rhythmType) {
            // A null id means no statistics. Otherwise the bundle records showDataFile and
            // deviceSN as they are at this moment, so ECG_FILE is the path from the latest
            // successful save, or empty after a failed one.
            if (id != null) {
                reviewFileBundle = new Bundle();
                reviewFileBundle.putString("ECG_FILE", showDataFile);
                reviewFileBundle.putString("DEVICE_SN", deviceSN);
                reviewFileBundle.putInt("AVG_HR", averageHeartRate);
                reviewFileBundle.putInt("RHYTHM_TYPE", rhythmType);
                reviewFileBundle.putIntArray("HR_PERCENT", heartRectPercentages);
                reviewFileBundle.putIntArray("RHYTHM_PERCENT", rhythmRectPercentages);
                mDisplayHandler.obtainMessage(ECG_SHOW_DATA).sendToTarget();
            } else {
                activity.toast("【统计数据异常】");
            }
        }

        @Override
        public void recordStart(String id) {
            Log.v("recordStart", "id=" + id);
            // Resets the per-record state: the packet count, the pending bundle and the save flag,
            // so a review can't open with the previous record's bundle.
            countEcg = 0;
            if (mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            reviewFileBundle = null;
            isSaveFileOk = false;

            try {
                // The data source takes the sample rate reported at connect time; if construction
                // throws, recordData stays null and the ecg packets of this record are dropped.
                recordData = new EcgDataSource(System.currentTimeMillis(), ecgSample);
            } catch (Exception e) {
                e.printStackTrace();
                activity.toast("创建记录失败，ecgSample：" + ecgSample);
            }

        }

        @Override
        public void recordEnd(String id) {
            Log.v("recordEnd", countEcg + "");
            if (id == null) {
                activity.toast("关闭记录，未生成有效数据");
            } else {
                activity.toast("记录结束，开始统计分析");
            }

            // save data file
            if (recordData != null) {
                String filePath = APIModuleSnap.getRootDir();
                File fileParent = new File(filePath);
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                // The file is named after System.currentTimeMillis() in the module's root
                // directory, which is created if missing. A file that already has that name is
                // deleted before writing.
                String filename = filePath + "/" + System.currentTimeMillis() + ".ecg";
                File file = new File(filename);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    isSaveFileOk = EcgFile.write(file, recordData);
                    if (isSaveFileOk) {
                        // On success, ecgFilePath is set before savePng so that its worker thread
                        // reads this file rather than the bundled sample.
                        showDataFile = filename;
                        mDisplayHandler.obtainMessage(ECG_SHOW_DATA).sendToTarget();
                        ecgFilePath = filename;
                        savePng();
                    } else {
                        showDataFile = "";
                        activity.toast("保存ecg文件失败");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showDataFile = "";
                    activity.toast("保存ecg文件失败");
                }
                // Clearing the buffer ends capture; later ecg packets are dropped until the next
                // recordStart.
                recordData = null;
            }
        }

        @Override
        public void heartRate(int value) {
            // Kept unfiltered; the 1 to 355 range check happens in the handler and again in
            // savePng.
            lastHeartRate = value;
            mDisplayHandler.obtainMessage(ECG_HEART, value, -1).sendToTarget();
        }

        @Override
        public void ecg(int[] value) {
            // Counted even when no buffer is open, so the logged total includes packets that were
            // dropped.
            countEcg++;
            // Packets are only buffered between recordStart and recordEnd, while recordData is
            // non-null.
            if (recordData != null) {
                recordData.addPackage(value);
            }
        }

        @Override
        public void RR(int ms) {
            mDisplayHandler.obtainMessage(ECG_RR, ms, -1).sendToTarget();
        }

        @Override
        public void startFailed(CollectErr errInfo) {
            // The wait dialog would otherwise stay up, because it can't be cancelled and
            // recordStart never arrives.
            if (mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            activity.toast("开始记录失败：" + errInfo.getMsg());
        }

        @Override
        public void battery(int value) {
            mDisplayHandler.obtainMessage(ECG_BATTERY, value, -1).sendToTarget();
        }

        @Override
        public void addAccelerate(short ax, short ay, short az) {
            // The display text is built here, so the handler only has to set it.
            mDisplayHandler.obtainMessage(ECG_ACC, "x:" + ax + " y:" + ay + " z:" + az).sendToTarget();
        }

        @Override
        public void addAccelerateVector(float vector) {
        }

        @Override
        public void leadOff(boolean isOff) {
            // isOff is boxed into obj as a Boolean and unboxed in the LEAD_LOST case.
            mDisplayHandler.obtainMessage(LEAD_LOST, isOff).sendToTarget();
        }
    };

    public void showReview() {
        // Opens the review only when the file saved, the statistics bundle exists, the activity is
        // not finishing and the fragment is still attached; otherwise the call does nothing.
        if (isSaveFileOk && reviewFileBundle != null && !activity.isFinishing() && !isDetached()) {
            activity.showReview(reviewFileBundle);
        }
    }

    /**
     * Catches only what savePng throws while starting its thread; failures inside the thread are
     * handled there.
     */
    private void SaveEcgPicTest() {
        try {
            savePng();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_start_record) {
            if (!mOsdkHelper.isDeviceConnected()) {
                activity.toast("请先连接设备");
            } else {
                if (mOsdkHelper.isRunningRecord()) {
                    activity.toast("正在记录中，请等待记录完成后再操作");
                } else {
                    // 执行倒计时弹窗
                    mWaitDialog.show();
                    // The record starts 3000 ms after the wait dialog appears. getRecordMode is
                    // read when the runnable runs, so a preference change made in that window
                    // still applies.
                    mDisplayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startRecord(getRecordMode());
                        }
                    }, 3000);
                }
            }
        } else if (id == R.id.tv_stop_record) {
            if (!mOsdkHelper.isRunningRecord()) {
                activity.toast("请先开始记录");
            } else {
                // A false result from stopRecord only produces a toast.
                if (!mOsdkHelper.stopRecord()) {
                    activity.toast("【关闭记录】文件异常,开始记录失败！");
                }
            }
        } else if (id == R.id.tv_connect) {
            if (mOsdkHelper.isDeviceConnected()) {
                activity.toast("当前已有设备连接");
            } else {
                if (mOsdkHelper.isRunningRecord()) {
                    activity.toast("正在记录中，请等待记录完成后再操作");
                } else {
                    Intent intent = new Intent(activity, BluetoothDeviceListActivity.class);
                    // The picker's choice comes back through onActivityResult under REQUEST_CODE.
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        } else if (id == R.id.tv_disconnect) {
            if (!mOsdkHelper.isDeviceConnected()) {
                activity.toast("没有设备连接");
            } else {
                mOsdkHelper.close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        } else {
            switch (requestCode) {
                case REQUEST_CODE:
                    // The chosen device is kept in device so that updateUi can store its MAC and
                    // type once the connection succeeds.
                    device = data.getParcelableExtra("BluetoothDeviceObject");
                    if (device != null) {
                        connectBluetooth(device.getAddress(), device.getType());
                    } else {
                        activity.toast("未获取到蓝牙mac地址");
                    }
                    break;
            }
        }
    }

    public RealTimeEcgBrowser getEcgBrowser() {
        return mEcgBrowser;
    }

    public EcgOpenApiHelper getOsdkHelper() {
        return mOsdkHelper;
    }

    /**
     * Maps the saved value to a mode. 0 picks manual; 30, 60, 600, 1800 and 3600 pick the mode
     * with the same number; any other value, for example 45, falls back to RECORD_MODE_30.
     */
    public EcgOpenApiHelper.RECORD_MODE getRecordMode() {
        int recordTime = Preference.getInstance().getRecordMode();
        EcgOpenApiHelper.RECORD_MODE mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30;
        switch (recordTime) {
            case 0:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL;
                break;
            case 30:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30;
                break;
            case 60:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_60;
                break;
            case (60 * 10):
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_600;
                break;
            case (60 * 30):
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_1800;
                break;
            case (60 * 60):
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_3600;
                break;
            default:
                break;
        }
        return mode;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            mEcgBrowser.setVisibility(View.VISIBLE);
        } else {
            mDisplayHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEcgBrowser.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public void setScreenSize() {
        // Skipped until initView has bound the browser. The browser then gets the saved screen
        // size, looked up with the device's measured size, along with the display's pixel width
        // and height.
        if (mEcgBrowser != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mEcgBrowser.setScreenDPI(Preference.getInstance().getScreenSize(CommUtil.getScreenSizeOfDevice()),
                    dm.widthPixels, dm.heightPixels);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the browser from the helper so that the helper no longer refers to a destroyed
        // view.
        mOsdkHelper.setEcgBrowser(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes an open connection when the fragment is destroyed.
        if (mOsdkHelper.isDeviceConnected()) {
            mOsdkHelper.close();
        }
    }

    /**
     * Set by recordEnd after a successful save; while it is empty, savePng draws the bundled
     * sample file instead.
     */
    private String ecgFilePath;

    /**
     * Reads the saved file back, draws it to a PNG on a worker thread, and reports the PNG path to
     * the module context on the UI thread. The heart rate printed on the image is the last one the
     * recorder measured, "---" when that is out of range as on the screen.
     */
    private void savePng() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream is;
                    // With no saved path, the bundled sample asset is read, so the method also
                    // works before any record has been saved.
                    if (TextUtils.isEmpty(ecgFilePath)) {
                        is = activity.getApplicationContext().getAssets().open("60hr500hz1mv.ecg");
                    } else {
                        is = new FileInputStream(new File(ecgFilePath));
                    }
                    EcgDataSource dataFile = EcgFile.read(is);
                    int[] ecg = dataFile.getInterceptEcgData(0);
                    EcgPicHelper picHelper = new EcgPicHelper(150);
                    // The measure time comes from the file's own start time, which recordStart set
                    // from System.currentTimeMillis().
                    picHelper.measureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(dataFile.getDataStartTime()));
                    picHelper.ecgSampleHz = dataFile.getSample();
                    picHelper.name = APIModuleSnap.trueName;
                    picHelper.hr = lastHeartRate >= 1 && lastHeartRate <= 355 ? "" + lastHeartRate : "---";
                    picHelper.gender = APIModuleSnap.sex;
                    picHelper.age = APIModuleSnap.age;
                    final Bitmap bitmap = picHelper.drawEcgBitmap(ecg);
                    // The PNG gets its own timestamp name in the same root directory, not a name
                    // derived from the .ecg file.
                    final String fileName = APIModuleSnap.getRootDir()+ "/" + System.currentTimeMillis() + ".png";
                    final boolean ok = picHelper.saveBitmapWithPng(fileName, bitmap);

                    // The result is reported on the UI thread. Without a module context the PNG is
                    // still written, but no message is sent.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                if (APIModuleSnap.instance.getUZModuleContext() != null) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        // The message type tells the receiver that msgBody holds
                                        // the path of the new PNG.
                                        jsonObject.put("msgType", "msg_ecg_pic_file");
                                        jsonObject.put("msgBody", fileName);
                                        APIModuleSnap.instance.getUZModuleContext().success(jsonObject, false);
                                    } catch (Exception e) {

                                    }
                                }
                            } else {
                                activity.toast("生成图片失败！");
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    activity.toast("生成图片失败！");
                }
            }
        }).start();
    }
}
