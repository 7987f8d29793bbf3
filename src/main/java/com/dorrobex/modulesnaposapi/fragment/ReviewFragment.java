/*
 * Shows a recorded ECG in a scrollable browser view and lets the user send it to a remote service,
 * query or reply to a report, and render it as a PNG image. The record is chosen from the bundle
 * given to setBundle: its "ECG_FILE" path plus precomputed analysis values, or a sample ECG from
 * the assets when that path is empty or no bundle is set. Loading and image generation run on
 * background threads and post their view updates back through the activity's runOnUiThread. The
 * browser reports gain and speed changes through mDisplayHandler and its scroll position through
 * mDataSourceIndex, which moves the seek bar, while releasing the seek bar moves the browser. The
 * ecgFilePath and deviceSN values filled while loading are shared with the send and image actions.
 */
package com.dorrobex.modulesnaposapi.fragment;

import android.app.Fragment;
import android.content.res.Resources;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrobex.modulesnaposapi.APIModuleSnap;
import com.dorrobex.modulesnaposapi.R;
import com.dorrobex.modulesnaposapi.ui.MainActivity;
import com.dorrobex.modulesnaposapi.utils.CommUtil;
import com.dorrobex.modulesnaposapi.utils.EcgDataSource;
import com.dorrobex.modulesnaposapi.utils.EcgFile;
import com.dorrobex.modulesnaposapi.utils.EcgPicHelper;
import com.dorrobex.modulesnaposapi.utils.Preference;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.beans.SendErr;
import com.calnenex.osdk.ecgbrowser.DataSourceEcgBrowser;
import com.calnenex.osdk.ecgbrowser.EcgBrowserInteractive;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReviewFragment extends Fragment implements View.OnClickListener {
    /**
     * Message code for gain/speed updates; arg1 carries the gain and arg2 the speed, each ten
     * times the shown value, and mDisplayHandler divides them back.
     */
    public static final int ECG_GAIN_SPEED = 10001;
    /**
     * Host activity, cast in onCreateView; loadEcgFile, savePng and every network callback use it
     * for runOnUiThread or toast, so it must be set before any of them runs.
     */
    private MainActivity activity;
    private TextView mSpeedTV;
    private TextView mGainTV;
    private TextView mStartTimeTV;
    private TextView mRecordLengthTV;
    private TextView mFileNameTV;
    private TextView mFileStatusTV;
    private TextView mPngPathTV;
    private TextView mAvgHRTV;
    private TextView mRhythmPercentTV;
    private TextView mHRPercentTV;
    private TextView mResultTipTV;
    private TextView mSendResultTV;
    private TextView mQueryResultTV;
    private TextView mReplyResultTV;
    private ImageView mLockIV;
    private Button mGeneratePngBtn;
    private DataSourceEcgBrowser mEcgBrowser;
    private CheckBox mTestCB;
    private EditText mReportIdEdt;
    private EditText mReplyReportIdEdt;
    private EditText mReplyContentEdt;
    private View mAnalysisResultView;
    private Button mSendBtn;
    private Button mQueryBtn;
    private Button mReplyBtn;
    /**
     * Set only through setBundle and may be null, in which case loadEcgFile falls back to the
     * asset. Keys read are ECG_FILE, DEVICE_SN, AVG_HR, RHYTHM_PERCENT, HR_PERCENT and
     * RHYTHM_TYPE.
     */
    private Bundle bundle;
    /**
     * Mirrors the touch state last passed to setOpenTouch by the lock icon; it starts true, so the
     * first tap passes false and shows the lock drawable.
     */
    private boolean isOpenTouch = true;

    /**
     * Path of the loaded record; it stays empty while the asset is shown, and savePng and the send
     * action rely on that emptiness to tell the two cases apart.
     */
    private String ecgFilePath = "";
    /**
     * Serial sent with the ECG; it is filled only on the file-path branch of loadEcgFile.
     */
    private String deviceSN = "";

    private SeekBar mSeekBar;
    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.e("onProgressChanged",progress+"");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress runs from 0 to the record length in seconds (max set in openDataSource);
            // one is subtracted and the result clamped at zero, so progress 10 moves the browser
            // to offset 9 and both 0 and 1 go to offset 0.
            int index = seekBar.getProgress() - 1;
            if(index<0){
                index=0;
            }
            mEcgBrowser.setOffsetTimeTo(index);
        }
    };

    /**
     * Forwards the new gain and speed through mDisplayHandler so the text views are always changed
     * on the main thread, whatever thread the browser calls from.
     */
    EcgBrowserInteractive mEcgBrowserInteractive = new EcgBrowserInteractive() {

        @Override
        public void onChangeGainAndSpeed(int gain, int speed) {
            mDisplayHandler
                    .obtainMessage(ECG_GAIN_SPEED, gain, speed).sendToTarget();
        }
    };

    DataSourceEcgBrowser.DataSourceIndex mDataSourceIndex = new DataSourceEcgBrowser.DataSourceIndex() {

        @Override
        public void updateIndex(int index, int oldest, int newest) {
            // Keeps the seek bar in step with the browser: once the newest second reaches max-1
            // the bar is pinned at max, otherwise it goes to 0 while the oldest second is 0, else
            // to index. Example: max 30 and newest 29 sets progress 30.
            if(newest>=mSeekBar.getMax()-1){
                mSeekBar.setProgress(mSeekBar.getMax());
            }else if(oldest == 0){
                mSeekBar.setProgress(oldest);
            }else{
                mSeekBar.setProgress(index);
            }
        }
    };

    /**
     * Bound to the main looper so handleMessage and posted runnables always run on the UI thread.
     */
    Handler mDisplayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ECG_GAIN_SPEED:
                    // Example: arg2 250 and arg1 100 show as 25.0 mm/s and 10.0 mm/mV.
                    float paperSpeed = (msg.arg2) / 10.0f;
                    float gain = (msg.arg1) / 10.0f;
                    mSpeedTV.setText("走速" + paperSpeed + " mm/s");
                    mGainTV.setText("增益" + gain + " mm/mV");
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be hosted by MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_review, container, false);
        initView(rootView);
        return rootView;
    }

    /**
     * Binds every view, registers this fragment as click listener for the lock, image, send, query
     * and reply controls, and wires the browser's two callbacks before loading starts.
     */
    protected void initView(View rootView) {
        ((TextView) rootView.findViewById(R.id.tv_top_title)).setText("回顾");
        mSpeedTV = (TextView) rootView.findViewById(R.id.tv_speed);
        mGainTV = (TextView) rootView.findViewById(R.id.tv_gain);
        mLockIV = (ImageView) rootView.findViewById(R.id.iv_lock);
        mLockIV.setOnClickListener(this);

        mSeekBar = (SeekBar) rootView.findViewById(R.id.ecg_seekbar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mStartTimeTV = (TextView) rootView.findViewById(R.id.tv_start_time);
        mRecordLengthTV = (TextView) rootView.findViewById(R.id.tv_record_length);
        mFileNameTV = (TextView) rootView.findViewById(R.id.tv_file_name);
        mFileStatusTV = (TextView) rootView.findViewById(R.id.tv_file_status);
        mPngPathTV = (TextView) rootView.findViewById(R.id.tv_png_path);
        mGeneratePngBtn = (Button) rootView.findViewById(R.id.btn_generate_png);
        mGeneratePngBtn.setOnClickListener(this);

        mAnalysisResultView = rootView.findViewById(R.id.view_analysis_result);
        mAvgHRTV = (TextView) rootView.findViewById(R.id.tv_avg_hr);
        mRhythmPercentTV = (TextView) rootView.findViewById(R.id.tv_rhythm_percent);
        mHRPercentTV = (TextView) rootView.findViewById(R.id.tv_hr_percent);
        mResultTipTV = (TextView) rootView.findViewById(R.id.tv_result_tip);

        mTestCB = (CheckBox) rootView.findViewById(R.id.chk_test);
        mSendResultTV = (TextView) rootView.findViewById(R.id.tv_send_result);
        mQueryResultTV = (TextView) rootView.findViewById(R.id.tv_query_result);
        mReplyResultTV = (TextView) rootView.findViewById(R.id.tv_reply_result);
        mReportIdEdt = (EditText) rootView.findViewById(R.id.edt_report_id);
        mReplyReportIdEdt = (EditText) rootView.findViewById(R.id.edt_reply_report_id);
        mReplyContentEdt = (EditText) rootView.findViewById(R.id.edt_reply_content);

        mSendBtn = (Button) rootView.findViewById(R.id.btn_send);
        mSendBtn.setOnClickListener(this);
        mQueryBtn = (Button) rootView.findViewById(R.id.btn_query);
        mQueryBtn.setOnClickListener(this);
        mReplyBtn = (Button) rootView.findViewById(R.id.btn_reply);
        mReplyBtn.setOnClickListener(this);

        mEcgBrowser = (DataSourceEcgBrowser) rootView.findViewById(R.id.DataSourceEcgBrowser);
        mEcgBrowser.setEcgBrowserInteractive(mEcgBrowserInteractive);
        mEcgBrowser.setDataSourceIndex(mDataSourceIndex);
        // Initial speed 25 mm/s and gain 10 mm/mV, with a 500 Hz sample rate that openDataSource
        // replaces with the record's own rate.
        mEcgBrowser.setSpeedAndGain(25.0f, 10.0f);
        mEcgBrowser.setSample(500);
        mEcgBrowser.showFps(false);
        mEcgBrowser.clearEcg();

        // Runs only after mEcgBrowser is bound, since setScreenSize does nothing while the browser
        // is null.
        setScreenSize();
        //读取ecg文件
        loadEcgFile();
    }

    /**
     * Clears the send, query and reply inputs and results and re-checks the test box; file details
     * and the analysis panel are left for loadEcgFile to rewrite.
     */
    public void reset(){
        mPngPathTV.setText("生成图片路径:");
        mTestCB.setChecked(true);
        mSendResultTV.setText("");
        mReportIdEdt.setText("");
        mQueryResultTV.setText("");
        mReplyReportIdEdt.setText("");
        mReplyContentEdt.setText("");
        mReplyResultTV.setText("");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible the browser is shown, the action panels reset and the record
        // reloaded from the current bundle, so a bundle set while hidden takes effect here; hiding
        // the browser is posted to the main handler instead of done at once.
        if (!hidden) {
            mEcgBrowser.setVisibility(View.VISIBLE);
            reset();
            loadEcgFile();
        } else {
            mDisplayHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEcgBrowser.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Reads the record on a new thread so file and asset I/O stay off the UI thread; any exception
     * on the file branch ends with the status label set to 加载失败.
     */
    private void loadEcgFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null bundle or a missing key gives null or empty, and TextUtils.isEmpty treats
                // both as empty, so either case takes the asset branch.
                final String fileName = bundle == null ? "" : bundle.getString("ECG_FILE");
                Log.i(ReviewFragment.class.getSimpleName(), "fileName:" + fileName);
                try {
                    if (!TextUtils.isEmpty(fileName)) {//读取ecg文件
                        ecgFilePath = fileName;
                        deviceSN = bundle == null ? "" : bundle.getString("DEVICE_SN");
                        // openFile throws when the file cannot be read, which skips the UI update
                        // below and lands in the catch.
                        openFile(fileName);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFileNameTV.setText(fileName);
                                mAnalysisResultView.setVisibility(View.VISIBLE);
                                // The analysis figures come only from the bundle, not from the
                                // file; each percent array is read at indices 0 to 2, so it needs
                                // at least three entries.
                                mAvgHRTV.setText(bundle.getInt("AVG_HR") + "(bpm)");
                                int[] rhythmPercent = bundle.getIntArray("RHYTHM_PERCENT");
                                mRhythmPercentTV.setText(rhythmPercent[0] + "%，疑似心律不齐或早搏：" + rhythmPercent[1] + "%，疑似心房颤动或早搏：" + rhythmPercent[2] + "%");
                                int[] hrPercent = bundle.getIntArray("HR_PERCENT");
                                mHRPercentTV.setText(hrPercent[0] + "%，稍快稍慢：" + hrPercent[1] + "%，过快过慢：" + hrPercent[2] + "%");
                                // RHYTHM_TYPE 2 or 3 swaps in the second or third tip; any other
                                // value, including 0 when the key is missing, keeps the first one.
                                int rhythmType = bundle.getInt("RHYTHM_TYPE");
                                String tip = "心脏节律异常风险-低。您的心脏节律异常风险低。请您继续保持良好的生活习惯：清淡饮食、适量运动、保证睡眠、戒烟限酒。少量的异常节律可以是心律不齐或者早搏、干扰引起，请您咨询医师或专业人员。定期和随时监测，有助您提早发现心脏风险。";
                                if (rhythmType == 2) {
                                    tip = "心脏节律异常风险-中。如您多次在静止、无干扰的状态下测量，异常节律仍高于10%，为了您的健康，请您咨询医师或专业人员。异常节律可以是心律不齐或者早搏、干扰引起，请您咨询医师或专业人员。请您定期或随时监测，跟踪心脏健康风险。";
                                }
                                else if (rhythmType == 3) {
                                    tip = "心脏节律异常风险-高。如您多次在静止、无干扰的状态下测量，异常节律仍高于20%，提示您的心脏可能存在心律失常风险，建议您尽快咨询医师或专业人员。请您定期和随时监测，跟踪心脏健康风险。";
                                }
                                mResultTipTV.setText(tip);
                                mFileStatusTV.setText("加载成功");
                            }
                        });
                    } else {//读取assets文件
                        // The asset branch leaves ecgFilePath and deviceSN as they were and hides
                        // the analysis panel, since the bundle holds no analysis for the sample.
                        openAssets("60hr500hz1mv.ecg");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAnalysisResultView.setVisibility(View.GONE);
                                mFileNameTV.setText("assets/60hr500hz1mv.ecg");
                                mFileStatusTV.setText("加载成功");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFileStatusTV.setText("加载失败");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * An IOException from the reader is logged; a file that is missing or could not be read then
     * throws, so the caller shows "加载失败".
     */
    private void openFile(String fileName) throws Exception {
        EcgDataSource dataSourceReader = null;
        try {
            dataSourceReader = EcgFile.read(new File(fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (dataSourceReader == null) throw new IOException("无法读取ecg文件：" + fileName);
        // openDataSource queues its runnable before loadEcgFile queues its own, and both come from
        // the same thread, so the browser and seek bar are set up before the file labels change.
        openDataSource(dataSourceReader);
    }

    /**
     * Unlike openFile this never throws for a bad asset: a failed open skips loading, and a failed
     * read passes null to openDataSource, which ignores it, so loadEcgFile still shows 加载成功.
     */
    private void openAssets(String fileName) throws Exception {
        Resources resources = getResources();
        InputStream ins = null;
        try {
            ins = resources.getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ins != null) {
            EcgDataSource dataSourceReader = null;
            try {
                dataSourceReader = EcgFile.read(ins);
            } catch (IOException e) {
                e.printStackTrace();
            }
            openDataSource(dataSourceReader);
        }
    }

    /**
     * On the UI thread, sets the seek bar maximum to the record's length in seconds, shows that
     * length and the start time, then hands the source to the browser; a null source changes
     * nothing.
     */
    private void openDataSource(final EcgDataSource dataSourceReader) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSourceReader != null) {
                    long startTime = dataSourceReader.getDataStartTime();
                    int seconds = dataSourceReader.getSeconds();
                    mSeekBar.setMax(seconds);
                    mRecordLengthTV.setText("" + seconds);
                    // The start time is treated as epoch milliseconds and formatted in the
                    // device's default time zone.
                    mStartTimeTV.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(startTime)));

                    // The browser's sample rate is taken from the record before the source is
                    // attached, replacing the 500 set in initView.
                    mEcgBrowser.setSample(dataSourceReader.getSample());
                    mEcgBrowser.setDataSourceReader(dataSourceReader);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids other than the five registered in initView do nothing.
        int i = v.getId();
        if (i == R.id.iv_lock) {
            isOpenTouch = !isOpenTouch;
            mEcgBrowser.setOpenTouch(isOpenTouch);
            mLockIV.setBackgroundResource(isOpenTouch ? R.drawable.ic_unlock : R.drawable.ic_lock);
        } else if (i == R.id.btn_generate_png) {
            savePng();
        } else if (i == R.id.btn_send) {//发送ecg文件到服务器端
            // Sends the record from the last load with its device serial; the test flag comes from
            // the checkbox and the other literal arguments are fixed. Each callback posts through
            // runOnUiThread before touching its result view.
            EcgOpenApiHelper.getInstance().sendEcg(ecgFilePath, deviceSN, mTestCB.isChecked(), "测试用户", "55", "1", "http://www.mhealth365.cn", new EcgOpenApiCallback.SendCallback() {
                @Override
                public void sendFailed(final SendErr sendErr) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSendResultTV.setText("发送结果：\n\t\t返回码：" + sendErr.getCode() + "\n\t\t返回码说明：" + sendErr.getMsg());
                        }
                    });
                }

                @Override
                public void sendOk(final Report report) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = "发送结果：\n\t\t返回码：" + report.getReportStatus() + "\n\t\t返回码说明：";
                            // Only 50011, 50012 and 50013 get a description; any other status
                            // leaves it blank, though the code and report id are still shown.
                            switch (report.getReportStatus()) {
                                case 50011:
                                    result += "发送成功";
                                    break;
                                case 50012:
                                    result += "已发送未回复";
                                    break;
                                case 50013:
                                    result += "已发送已回复";
                                    break;
                                default:
                                    break;
                            }
                            result += "\n\t\t诊断ID：" + report.getReportId();
                            mSendResultTV.setText(result);

                        }
                    });
                }
            });
        } else if (i == R.id.btn_query) {
            // The id is trimmed and passed as is, even when empty; the service's answer arrives
            // through the callback.
            String reportId = mReportIdEdt.getText().toString().trim();
            EcgOpenApiHelper.getInstance().queryEcg(reportId, new EcgOpenApiCallback.QueryCallback() {
                @Override
                public void queryFailed(final QueryErr queryErr) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mQueryResultTV.setText("查询结果：\n\t\t返回码：" + queryErr.getCode() + "\n\t\t返回码说明：" + queryErr.getMsg());
                        }
                    });
                }

                @Override
                public void queryOk(final Report report) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String status = "";
                            // Statuses 60003 to 60005 get a description, others leave it blank;
                            // the report id and reply content are added only when non-empty.
                            switch (report.getReportStatus()) {
                                case 60003:
                                    status = "已发送未回复";
                                    break;
                                case 60004:
                                    status = "已发送已回复";
                                    break;
                                case 60005:
                                    status = "已过期";
                                    break;
                                default:
                                    break;
                            }
                            String result = "查询结果：\n\t\t返回码：" + report.getReportStatus() + "\n\t\t返回码说明：" + status;
                            if (!TextUtils.isEmpty(report.getReportId())) {
                                result += "\n\t\t诊断ID：" + report.getReportId();
                            }
                            if (!TextUtils.isEmpty(report.getReplyContent())) {
                                result += "\n\t\t诊断回复：" + report.getReplyContent();
                            }
                            mQueryResultTV.setText(result);
                        }
                    });
                }
            });

        } else if (i == R.id.btn_reply) {
            // Both fields are trimmed and passed even when empty.
            String replyReportId = mReplyReportIdEdt.getText().toString().trim();
            String replyContent = mReplyContentEdt.getText().toString().trim();
            EcgOpenApiHelper.getInstance().replyEcg(replyReportId, replyContent, new EcgOpenApiCallback.ReplyCallback() {
                @Override
                public void replyFailed(final ReplyErr replyErr) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mReplyResultTV.setText("回复结果：\n\t\t返回码：" + replyErr.getCode() + "\n\t\t返回码说明：" + replyErr.getMsg());
                        }
                    });
                }

                @Override
                public void replyOk(final Report report) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = "回复结果：\n\t\t返回码：" + report.getReportStatus() + "\n\t\t返回码说明：";
                            // Only 70005 and 70006 get a description; the report id, reply time
                            // and reply content are appended in every case.
                            switch (report.getReportStatus()) {
                                case 70005:
                                    result += "回复成功";
                                    break;
                                case 70006:
                                    result += "此报告已被回复";
                                    break;
                                default:
                                    break;
                            }
                            result += "\n\t\t诊断ID：" + report.getReportId();
                            String replyTime = "";
                            try {
                                // The reply time is treated as seconds: "000" is appended to its
                                // text to make milliseconds, so 1234 becomes 1234000. A value that
                                // cannot parse, such as a null giving "null000", is caught and
                                // leaves the time blank.
                                replyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(report.getReplyTime() + "000")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            result += "\n\t\t诊断回复时间：" + replyTime + "\n\t\t诊断回复：" + report.getReplyContent();
                            mReplyResultTV.setText(result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Passes the size that Preference returns for the device's measured screen size, plus the
     * display's pixel width and height, to the browser; it does nothing before initView binds the
     * browser.
     */
    public void setScreenSize() {
        if (mEcgBrowser != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mEcgBrowser.setScreenDPI(Preference.getInstance().getScreenSize(CommUtil.getScreenSizeOfDevice()), dm.widthPixels, dm.heightPixels);
        }
    }

    /**
     * Reads the record again from its source on a new thread instead of reusing the browser's
     * data, draws it, and saves a PNG under the module's root directory.
     */
    private void savePng() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream ins;
                    // An empty path means the asset is being shown, so the same asset is read
                    // again; otherwise the file from the last load.
                    if (TextUtils.isEmpty(ecgFilePath)) {
                        ins = activity.getApplicationContext().getAssets().open("60hr500hz1mv.ecg");
                    } else {
                        ins = new FileInputStream(new File(ecgFilePath));
                    }
                    EcgDataSource ecgDataSource = EcgFile.read(ins);
                    // The samples drawn are those returned by getInterceptEcgData(0), and the
                    // sample rate on the image is the record's own.
                    int[] originalEcg = ecgDataSource.getInterceptEcgData(0);
                    // The EcgPicHelper is built with 150. The heart rate printed on the image is the
                    // record's average from the bundle, or the bundled sample's 60.
                    EcgPicHelper ecgPicHelper = new EcgPicHelper(150);
                    ecgPicHelper.measureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ecgDataSource.getDataStartTime()));
                    ecgPicHelper.ecgSampleHz = ecgDataSource.getSample();
                    ecgPicHelper.name = APIModuleSnap.trueName;
                    ecgPicHelper.hr = TextUtils.isEmpty(ecgFilePath) ? "60" : "" + bundle.getInt("AVG_HR");
                    ecgPicHelper.gender = APIModuleSnap.sex;
                    ecgPicHelper.age = APIModuleSnap.age;
                    Bitmap bitmap = ecgPicHelper.drawEcgBitmap(originalEcg);
                    // The file name is the current time in milliseconds, so successive saves get
                    // distinct names unless two happen in the same millisecond.
                    final String path = APIModuleSnap.getRootDir() + "/" + System.currentTimeMillis() + ".png";
                    // Only the boolean result of the save is reported; on false the path label
                    // shows the failure text instead of a path.
                    final boolean ok = ecgPicHelper.saveBitmapWithPng(path, bitmap);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                activity.toast("生成图片成功！");
                                mPngPathTV.setText("生成图片路径：" + path);
                            } else {
                                activity.toast("生成图片失败！");
                                mPngPathTV.setText("生成图片失败！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // A read or draw failure only logs and shows a toast; the path label keeps its
                    // previous text.
                    e.printStackTrace();
                    activity.toast("生成图片失败！");
                }
            }
        }).start();
    }

    /**
     * DataSourceEcgBrowser is returned as RealTimeEcgBrowser; the value is null until onCreateView
     * has run.
     */
    public RealTimeEcgBrowser getEcgBrowser() {
        return mEcgBrowser;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * The bundle is only stored: it is read by the next loadEcgFile, from onCreateView or
     * onHiddenChanged(false), and savePng reads AVG_HR from whichever bundle is current when it
     * draws.
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
