/*
 * Groups the callback interfaces for login, register, device connection, Bluetooth search,
 * recording, and report send, query and reply. Most pair a success call with a call that carries
 * an error type from the beans package. The Bluetooth search callback has no error call. The
 * record callback adds live data such as ECG values, heart rate, battery, lead state and
 * acceleration.
 */
package com.calnenex.osdk;

import android.bluetooth.BluetoothDevice;

import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.beans.SendErr;

/**
 * OSDK 回调接口集合
 */
public interface EcgOpenApiCallback {

    /** 登录回调 */
    interface LoginCallback {
        void loginOk();

        void loginFailed(LoginErr err);
    }

    /** 注册回调 */
    interface RegisterCallback {
        void registerOk();

        void registerFailed(RegisterErr errInfo);
    }

    /** 设备连接回调 */
    interface ConnectCallback {
        void deviceSocketConnect(int sampleRate);

        void deviceSocketDisconnect(ConnectErr errInfo);
    }

    /** 蓝牙搜索回调 */
    interface BluetoothCallback {
        /**
         * Each device found comes with its signal strength. start and finished bracket one search.
         */
        void foundNewDevice(BluetoothDevice device, int rssi);

        void start();

        void finished();
    }

    /** 记录回调 */
    interface RecordCallback {
        void recordStart(String id);

        void recordEnd(String id);

        void recordTime(int second);

        void recordStatistics(String id, int averageHeartRate, int[] heartRectPercentages,
                              int[] rhythmRectPercentages, int rhythmType);

        /**
         * startFailed is the recording's only error call. The other record methods carry progress,
         * statistics and measured data.
         */
        void startFailed(CollectErr errInfo);

        void ecg(int[] value);

        void heartRate(int value);

        void RR(int ms);

        void battery(int value);

        void leadOff(boolean isOff);

        void addAccelerate(short x, short y, short z);

        void addAccelerateVector(float vector);
    }

    /** 发送报告回调 */
    interface SendCallback {
        void sendOk(Report report);

        void sendFailed(SendErr errInfo);
    }

    /** 查询报告回调 */
    interface QueryCallback {
        void queryOk(Report report);

        void queryFailed(QueryErr errInfo);
    }

    /** 回复报告回调 */
    interface ReplyCallback {
        void replyOk(Report report);

        void replyFailed(ReplyErr errInfo);
    }
}
