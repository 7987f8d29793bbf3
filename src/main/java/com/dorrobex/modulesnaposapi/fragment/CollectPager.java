/*
 * Runs a live ECG capture screen as a LinearLayout: it inflates its layout, configures the
 * waveform browser and the shared SDK helper, and reconnects the last saved Bluetooth device when
 * none is connected. SDK callbacks may arrive off the UI thread, so most of them post Messages to
 * a main-looper Handler, and that Handler updates the text views. Between recordStart and
 * recordEnd, raw ECG packets build up in an EcgDataSource, which recordEnd then writes to a
 * timestamped .ecg file. The review screen opens only when the file save has succeeded and the
 * statistics bundle exists; each ECG_SHOW_DATA message checks both.
 */
package com.dorrobex.modulesnaposapi.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.modulesnaposapi.APIModuleSnap;
import com.dorrobex.modulesnaposapi.R;
import com.dorrobex.modulesnaposapi.ui.BluetoothDeviceListActivity;
import com.dorrobex.modulesnaposapi.ui.MainActivity;
import com.dorrobex.modulesnaposapi.utils.CommUtil;
import com.dorrobex.modulesnaposapi.utils.EcgDataSource;
import com.dorrobex.modulesnaposapi.utils.EcgFile;
import com.dorrobex.modulesnaposapi.utils.Preference;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.ecgbrowser.EcgBrowserInteractive;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;

import java.io.File;
import java.io.IOException;

public class CollectPager extends LinearLayout implements View.OnClickListener {
    Context mContext;
    private MainActivity activity;
    /**
     * Request code passed with the Bluetooth device-list activity, so its result can be matched to
     * this request.
     */
    public static final int REQUEST_CODE = 1000;

    public static final int ECG_GAIN_SPEED = 10001; // 增益、走速变量
    public static final int ECG_HEART = 10002; // 心率数据
    public static final int ECG_RR = 10003; // R-R间期
    public static final int ECG_BATTERY = 10004; // 设备电池电量
    public static final int ECG_COUNTER = 10006; // 记录时间
    public static final int ECG_SHOW_DATA = 10007; // 显示报告数据
    public static final int ECG_STATISTICS_RESULT = 10008;
    public static final int ECG_ACC = 10009;    // 加速度数据
    public static final int LEAD_LOST = 10010;    // 导联脱落


    private TextView mHRTV, mRRTV, mBatteryTV, mCounterTV, mSpeedTV, mGainTV, mRhythmPercentTV, mDeviceStatusTV, mAccTV, mConnectTV, mDisconnectTV;
    private RealTimeEcgBrowser mEcgBrowser;
    private EcgOpenApiHelper mOsdkHelper;
    /**
     * Counts ECG packets received since the last recordStart, even when no buffer exists; it is
     * only logged in recordEnd.
     */
    private int countEcg = 0;
    /**
     * showDataFile holds the path of the last saved .ecg file, or "" after a failed save; deviceSN
     * is refreshed on each connect.
     */
    private String showDataFile, deviceSN;
    /**
     * Non-null only from a successful recordStart until recordEnd, so packets outside that window
     * are dropped.
     */
    private EcgDataSource recordData;
    /**
     * Built by recordStatistics and cleared on recordStart; showReview needs it to be non-null.
     */
    private Bundle reviewFileBundle;
    private ProgressDialog mWaitDialog; // 等待提示框
    /**
     * The 200 here is overwritten with 0 by the constructor, and the real rate comes from the
     * device in updateUi.
     */
    private int ecgSample = 200;

    private TextView mStartRecordTV, mStopRecordTV;
    private AlertDialog mLeadLostDialog, mConnectDialog;
    private View mBatteryView,mAccView;

    /**
     * Requires a MainActivity context, because the cast below throws for any other host.
     */
    public CollectPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.recordData = null;
        this.ecgSample = 0;
        this.deviceSN = "";

        mContext = context;
        // Order matters: initEcgBrowser uses the browser found by initView, and the connection
        // check below needs the helper that initSdk assigns.
        activity = (MainActivity) context;
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.fragment_collect, this);
        initView(view);
        initEcgBrowser();
        initSdk();

        // A device that is already connected (for example over USB) only refreshes the UI;
        // otherwise a saved Bluetooth device is tried.
        if (mOsdkHelper.isDeviceConnected()) {
            updateUi(true);
        } else {
            updateUi(false);
            autoConnectBluetooth();
        }
    }

    private BluetoothDevice device;

    /**
     * Builds the dialogs once and reuses them: the connect dialog has no button and is closed only
     * by the connection callbacks, and the wait dialog cannot be cancelled and is closed by
     * recordStart or startFailed.
     */
    protected void initView(View view) {
        TextView mTitleTV = (TextView) view.findViewById(R.id.tv_top_title);
        mTitleTV.setText("采集");

        mHRTV = (TextView) view.findViewById(R.id.tv_hr);
        mRRTV = (TextView) view.findViewById(R.id.tv_rr);
        mBatteryTV = (TextView) view.findViewById(R.id.tv_battery);
        mCounterTV = (TextView) view.findViewById(R.id.tv_counter);
        mSpeedTV = (TextView) view.findViewById(R.id.tv_speed);
        mGainTV = (TextView) view.findViewById(R.id.tv_gain);
        mRhythmPercentTV = (TextView) view.findViewById(R.id.tv_rhythm_percent);
        mDeviceStatusTV = (TextView) view.findViewById(R.id.tv_device_status);
        mAccTV = (TextView) view.findViewById(R.id.tv_acc);

        mBatteryView=view.findViewById(R.id.view_battery);
        mAccView=view.findViewById(R.id.view_acc);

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

        mWaitDialog = new ProgressDialog(activity);
        mWaitDialog.setMessage("即将开始测量，请保持好正确的测量姿势");
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);

        mConnectDialog = new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage("连接蓝牙设备中").create();
        mLeadLostDialog = new AlertDialog.Builder(activity).setTitle("导联脱落提示").setMessage("您的设备可能脱落，请正确使用设备。").setPositiveButton("确定", null).create();

        // Starts in the disconnected layout with all controls visible; updateUi changes this once
        // a device type is known.
        mConnectTV.setVisibility(View.VISIBLE);
        mDisconnectTV.setVisibility(View.VISIBLE);
        mBatteryView.setVisibility(View.VISIBLE);
        mAccView.setVisibility(View.VISIBLE);
        mDeviceStatusTV.setText("未连接");
    }

    /**
     * Sets default speed 25 and gain 10, matching the tenths shown by ECG_GAIN_SPEED (250 becomes
     * 25.0), and uses 200 as the sample rate until a device supplies its own.
     */
    public void initEcgBrowser() {
        mEcgBrowser.setSpeedAndGain(25, 10);
        mEcgBrowser.setSample(200);
        mEcgBrowser.showFps(false);

        mEcgBrowser.clearEcg();
        setScreenSize();
    }

    public  void initSdk() { // 设置信号过滤强度，设置描述设备的波形浏览view，设置记录生命周期回调，设置设备连接回调
        mOsdkHelper = EcgOpenApiHelper.getInstance();
        mOsdkHelper.setOpenBaseLineRebuild(Preference.getInstance().getFilter()); // 设置信号过滤强度
        mOsdkHelper.setEcgBrowser(mEcgBrowser); // 设置描述设备的波形浏览view
        mOsdkHelper.setRecordCallback(mRecordCallback); // 设置记录生命周期回调
        APIModuleSnap.setConnectCallback(mConnectCallback); // 设置设备连接回调
    }

    /**
     * Static time of the last "lead attached" report; it starts at 0, so the first lead-off while
     * recording warns at once.
     */
    public static long leadLostTime;
    /**
     * Stays true from the moment the warning shows until the lead is reported attached, so a
     * dialog the user dismissed does not reopen during the same detachment.
     */
    public boolean isShowWarn = false;

    /**
     * When Bluetooth is off, this call only turns it on and does not connect.
     */
    public void autoConnectBluetooth() { // 自动连接蓝牙设备
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
            if (mAdapter.isEnabled()) {
                Log.i("自动连接蓝牙设备", "蓝牙已打开");
                connectBluetooth(Preference.getInstance().getBluetoothMac(), Preference.getInstance().getBluetoothType());
            } else {
                Log.i("自动连接蓝牙设备", "蓝牙未打开，开启蓝牙");
                mAdapter.enable();
            }
        }
    }
    /**
     * An empty saved MAC (cleared after a USB connection) skips both the dialog and the connection
     * attempt.
     */
    public void connectBluetooth(String bluetoothMac, int bluetoothType) {
        if (!TextUtils.isEmpty(bluetoothMac)) {
            mConnectDialog.show();
            mOsdkHelper.connectBluetooth(bluetoothMac,bluetoothType);
        }
    }

    /**
     * Bound to the main looper, so SDK callbacks from any thread touch views only on the UI
     * thread.
     */
    Handler mDisplayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ECG_GAIN_SPEED: { // 增益、走速变量
                    // arg1 carries gain and arg2 carries speed, both in tenths, in the order
                    // onChangeGainAndSpeed sends them.
                    float speed = msg.arg2 / 10f;
                    float gain = msg.arg1 / 10f;
                    mSpeedTV.setText("走速" + speed + " mm/s");
                    mGainTV.setText("增益" + gain + " mm/mV");
                }
                break;
                case ECG_HEART: { // 心率数据
                    int hr = msg.arg1;
                    // Only rates from 1 to 355 are shown; 0, negatives or larger values show
                    // "---".
                    if (hr >= 1 && hr <= 355) {
                        mHRTV.setText("" + hr);
                    } else {
                        mHRTV.setText("---");
                    }
                }
                break;
                case ECG_RR: { // R-R间期
                    // An interval of 10000 or more is treated as invalid, and the rhythm
                    // percentage is hidden along with it.
                    if (msg.arg1 >= 10000) {
                        mRRTV.setText("---");
                        mRhythmPercentTV.setText("---");
                    } else {
                        mRRTV.setText("" + msg.arg1);
                        mRhythmPercentTV.setText(mOsdkHelper.rrIndicator(msg.arg1) + "%");
                    }
                }
                break;
                case ECG_BATTERY: {
                    // The level is shown out of 3, so 2 shows "2/3" and 0 gets the low-battery
                    // prefix.
                    mBatteryTV.setText(msg.arg1 + "/3");
                    if (msg.arg1 == 0) {
                        mBatteryTV.setText("电量不足：" + mBatteryTV.getText());
                    }
                }
                break;
                case ECG_COUNTER:
                    mCounterTV.setText("" + msg.arg1);
                    break;
                // Sent by both recordEnd and recordStatistics; showReview opens the review only
                // when both results are present.
                case ECG_SHOW_DATA:
                    clearValue();
                    showReview();
                    break;
                case ECG_ACC: { // 加速度数据
                    String accData = (String) msg.obj;
                    if (accData != null) {
                        mAccTV.setText(accData);
                    }
                }
                break;
                case LEAD_LOST: {
                    // Lead reports are ignored unless a record is running.
                    if (mOsdkHelper.isRunningRecord()) {
                        boolean isLeadLost = (Boolean) msg.obj;
                        if (isLeadLost) { // 导联脱落
                            if (!mLeadLostDialog.isShowing() && !isShowWarn) {
                                // Warns only after the lead has been off for over 5000 ms since
                                // its last attached report: attached at t, off at t+3000 gives no
                                // dialog, and still off at t+6000 shows it.
                                if (System.currentTimeMillis() - leadLostTime > 5000) {
                                    isShowWarn = true;
                                    mLeadLostDialog.show();
                                }
                            }
                        } else { // 导联未脱落
                            mLeadLostDialog.dismiss();
                            isShowWarn = false;
                            // Each attached report restarts the 5000 ms grace period.
                            leadLostTime = System.currentTimeMillis();
                        }
                    }
                }
                break;
            }
        }
    };
    EcgBrowserInteractive mEcgBrowserInteractive = new EcgBrowserInteractive() {
        @Override
        public void onChangeGainAndSpeed(int gain, int speed) {
            // Routed through the handler, since the browser callback's thread is not known here.
            mDisplayHandler.obtainMessage(ECG_GAIN_SPEED, gain, speed).sendToTarget();
        }
    };
    EcgOpenApiCallback.ConnectCallback mConnectCallback = new EcgOpenApiCallback.ConnectCallback() { // 设备连接回调
        @Override
        public void deviceSocketConnect(int sample) {
            mConnectDialog.dismiss();
            // updateUi overwrites this right away with the helper's getEcgSample value.
            ecgSample = sample;
            updateUi(true);
        }

        @Override
        public void deviceSocketDisconnect(ConnectErr errInfo) {
            mConnectDialog.dismiss();
            activity.toast("设备断开," + errInfo.getMsg());
            updateUi(false);
        }
    };
    private boolean isSaveFileOk = false;

    EcgOpenApiCallback.RecordCallback mRecordCallback = new EcgOpenApiCallback.RecordCallback() {              //记录数据生命周期回调

        @Override
        public void recordTime(int second) {
            Log.v("recordTime", "second=" + second);
            mDisplayHandler.obtainMessage(ECG_COUNTER, second, -1).sendToTarget();
        }

        @Override
        public void recordStatistics(String id, int averageHeartRate, int[] heartRectPercentages, int[] rhythmRectPercentages, int rhythmType) {
            if (id != null) {
                reviewFileBundle = new Bundle();
                reviewFileBundle.putString("ECG_FILE", showDataFile);
                reviewFileBundle.putString("DEVICE_SN", deviceSN);
                reviewFileBundle.putInt("AVG_HR", averageHeartRate);
                reviewFileBundle.putInt("RHYTHM_TYPE", rhythmType);
                reviewFileBundle.putIntArray("HR_PERCENT", heartRectPercentages);
                reviewFileBundle.putIntArray("RHYTHM_PERCENT", rhythmRectPercentages);
                mDisplayHandler.obtainMessage(ECG_SHOW_DATA).sendToTarget();
            } else activity.toast("【统计数据异常】");

        }

        @Override
        public void recordStart(String id) {
            Log.v("recordStart", "id=" + id);
            countEcg = 0;
            if (mWaitDialog != null && mWaitDialog.isShowing()) mWaitDialog.dismiss();

            // Clearing these stops a review left over from the previous record from opening for
            // this one.
            reviewFileBundle = null;
            isSaveFileOk = false;
            try {
                // The buffer is sized by the sample rate from the connected device. If creation
                // fails, recordData stays null, no packages are stored, and recordEnd writes no
                // file.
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

            if (recordData != null) {
                String rootDir = APIModuleSnap.getRootDir();
                File saveDir = new File(rootDir);
                if (!saveDir.exists()) saveDir.mkdirs();
                // The file name is the current time in milliseconds, and any file already at that
                // path is deleted first.
                String ecgFilePath = rootDir + "/" + System.currentTimeMillis() + ".ecg";
                File ecgFile = new File(ecgFilePath);
                if (ecgFile.exists()) ecgFile.delete();
                try {
                    isSaveFileOk = EcgFile.write(ecgFile, recordData);
                    // A successful save posts ECG_SHOW_DATA; a false result and an IOException
                    // both leave showDataFile empty.
                    if (isSaveFileOk) {
                        showDataFile = ecgFilePath;
                        mDisplayHandler.obtainMessage(ECG_SHOW_DATA).sendToTarget();
                    } else {
                        showDataFile = "";
                        activity.toast("保存ecg文件失败");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showDataFile = "";
                    activity.toast("保存ecg文件失败");
                }
                // Dropping the buffer makes later packets be ignored until the next recordStart.
                recordData = null;
            }
        }
        @Override
        public void heartRate(int hr) {
            mDisplayHandler.obtainMessage(ECG_HEART, hr, -1).sendToTarget();
        }
        @Override
        public void ecg(int[] ecgBufTmp) {
            // Not posted to the handler: it only appends to the buffer, and the browser set in
            // initSdk draws the waveform.
            countEcg++;
            if (recordData != null) recordData.addPackage(ecgBufTmp);
        }
        @Override
        public void RR(int rr) {
            mDisplayHandler.obtainMessage(ECG_RR, rr, -1).sendToTarget();
        }
        @Override
        public void startFailed(CollectErr errInfo) {
            if (mWaitDialog != null && mWaitDialog.isShowing()) mWaitDialog.dismiss();
            activity.toast("开始记录失败：" + errInfo.getMsg());
        }
        @Override
        public void battery(int value) {
            mDisplayHandler.obtainMessage(ECG_BATTERY, value, -1).sendToTarget();
        }
        @Override
        public void leadOff(boolean isOff) {
            mDisplayHandler.obtainMessage(LEAD_LOST, isOff).sendToTarget();
        }
        @Override
        public void addAccelerate(short x, short y, short z) {
            // The three axes are formatted into one string and sent as the message object.
            mDisplayHandler.obtainMessage(ECG_ACC, "x:" + x + " y:" + y + " z:" + z).sendToTarget();
        }
        @Override
        public void addAccelerateVector(float vector) {

        }
    };

    /**
     * A true argument refreshes serial and sample rate from the helper; USB hides the
     * Bluetooth-only views and clears the saved MAC so autoConnectBluetooth does nothing next
     * time. Device types other than USB and dual Bluetooth leave visibility unchanged.
     */
    private void updateUi(boolean isConn) {
        if (isConn) {
            activity.toast("设备连接！");
            mDeviceStatusTV.setText("设备号:" + mOsdkHelper.getDeviceSN());
            deviceSN = mOsdkHelper.getDeviceSN();
            ecgSample = mOsdkHelper.getEcgSample();
            mEcgBrowser.setSample(ecgSample);
            if (mOsdkHelper.getDeviceType() == EcgOpenApiHelper.DEVICE.CONNECT_TYPE_USB) {
                mBatteryView.setVisibility(View.GONE);
                mAccView.setVisibility(View.GONE);
                mConnectTV.setVisibility(View.GONE);
                mDisconnectTV.setVisibility(View.GONE);
                Preference.getInstance().setBluetoothMac("");
                Preference.getInstance().setBluetoothType(0);
            } else if (mOsdkHelper.getDeviceType() == EcgOpenApiHelper.DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL) {
                mBatteryView.setVisibility(View.VISIBLE);
                mAccView.setVisibility(View.VISIBLE);
                mConnectTV.setVisibility(View.VISIBLE);
                mDisconnectTV.setVisibility(View.VISIBLE);
                // device is only read here, so nothing is saved while it is null.
                if (device != null) { // 保存蓝牙设备信息
                    Preference.getInstance().setBluetoothMac(device.getAddress());
                    Preference.getInstance().setBluetoothType(device.getType());
                }
            }
        } else {
            // A running record is stopped on disconnect before the values are cleared.
            if (mOsdkHelper.isRunningRecord()) mOsdkHelper.stopRecord();
            mDeviceStatusTV.setText("已断开");
            mBatteryView.setVisibility(View.VISIBLE);
            mAccView.setVisibility(View.VISIBLE);
            mConnectTV.setVisibility(View.VISIBLE);
            mDisconnectTV.setVisibility(View.VISIBLE);
            clearValue();
        }
    }

    /**
     * Speed, gain and device status are left as they are, and only live readings and the waveform
     * are cleared.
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

    public void showReview() {
        // Skips a finishing activity so the review is not started during teardown.
        if (isSaveFileOk && reviewFileBundle != null && !activity.isFinishing()) {
            activity.showReview(reviewFileBundle);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_start_record) {
            if (!mOsdkHelper.isDeviceConnected()) {
                activity.toast("请先连接设备");
                return;
            }
            if (mOsdkHelper.isRunningRecord()) {
                activity.toast("正在记录中，请等待记录完成后再操作");
                return;
            }
            // Waits 3000 ms so the user can settle; the record mode is read when the delay ends,
            // not at the click.
            mWaitDialog.show();
            mDisplayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRecord(getRecordMode()); // 开始记录
                }
            }, 3000);
        } else if (id == R.id.tv_stop_record) {
            if (!mOsdkHelper.isRunningRecord()) {
                activity.toast("请先开始记录");
            } else {
                // The waveform and UI are left to the record callbacks; only a false result is
                // reported here.
                boolean stopOk = mOsdkHelper.stopRecord(); // 关闭记录
                if (!stopOk) {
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
                    // Opens through MainActivity.instance with REQUEST_CODE rather than through
                    // this view.
                    MainActivity.instance.startActivityForResult(new Intent(activity, BluetoothDeviceListActivity.class), CollectPager.REQUEST_CODE);
                }
            }
        } else if (id == R.id.tv_disconnect) {
            if (!mOsdkHelper.isDeviceConnected()) {
                activity.toast("没有设备连接");
            } else {
                // Only closes the helper; the connection callback updates the UI.
                mOsdkHelper.close();
            }
        }
    }

    public static boolean isUsbPlugIn = false;

    public void startRecord(final EcgOpenApiHelper.RECORD_MODE mode) {
        mOsdkHelper.startRecord(mode);
    }

    public RealTimeEcgBrowser getEcgBrowser() {
        return mEcgBrowser;
    }

    public EcgOpenApiHelper getOsdkHelper() {
        return mOsdkHelper;
    }

    /**
     * Maps the saved duration in seconds to a record mode, where 0 means manual; any other value,
     * such as 45, falls back to RECORD_MODE_30.
     */
    public EcgOpenApiHelper.RECORD_MODE getRecordMode() {
        EcgOpenApiHelper.RECORD_MODE mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30;
        switch (Preference.getInstance().getRecordMode()) {
            case 0:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL;
                break;
            case 600:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_600;
                break;
            case 30:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30;
                break;
            case 60:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_60;
                break;
            case 1800:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_1800;
                break;
            case 3600:
                mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_3600;
                break;
        }
        return mode;
    }

    /**
     * Re-applies the filter preference, for example after settings change, and does nothing before
     * initSdk has run.
     */
    public void setFilter() {
        if (mOsdkHelper != null) mOsdkHelper.setOpenBaseLineRebuild(Preference.getInstance().getFilter());
    }

    /**
     * Gives the browser the preferred screen size, looked up using the device's measured size,
     * together with the pixel width and height, so it can scale millimetres to pixels.
     */
    public void setScreenSize() {
        if (mEcgBrowser != null) {
            DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
            mEcgBrowser.setScreenDPI(Preference.getInstance().getScreenSize(CommUtil.getScreenSizeOfDevice()), mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
        }
    }
}
