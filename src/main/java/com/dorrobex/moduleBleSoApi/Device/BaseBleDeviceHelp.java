/*
 * Wraps BleManager for the page. searchBleDevice keeps each device whose name passes the prefix
 * filter in deviceMap (by MAC) and bleDeviceList. connectBle connects one device and, on success,
 * stores it in mBleDevice and calls notifyN1 or notifyM1 by its name suffix. Subclasses pass
 * parsed results to measureSuccess or measureFailure, which forward them to BleDeviceCallBack. The
 * expected order is search, then connect (automatically or by address), then results; every
 * callback gets the uzModuleContext held at that moment.
 */
package com.dorrobex.moduleBleSoApi.Device;

import android.util.Log;

import cn.com.bodivis.scalelib.BleManager;
import cn.com.bodivis.scalelib.bean.EvaluationResultBean;
import cn.com.bodivis.scalelib.callback.BleGattCallback;
import cn.com.bodivis.scalelib.callback.BleScanCallback;
import cn.com.bodivis.scalelib.data.BleDevice;
import cn.com.bodivis.scalelib.exception.BleException;
import cn.com.bodivis.scalelib.scale.N1ScalesUtil;
import cn.com.bodivis.scalelib.scale.ScalesUtils;
import cn.com.bodivis.scalelib.utils.HexUtil;

import com.dorrobex.moduleBleSoApi.BleSoApi;
import com.dorrobex.moduleBleSoApi.DataModule.BleDeviceModule;
import com.dorrobex.moduleBleSoApi.DataModule.ResultModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备工具类的基类：按名称搜索设备，连接，打开通知（notifyM1/notifyN1），并把结果回调给页面。
 * Without a name and UUIDs it serves the body scales: names starting with "Scale", the M1 scale
 * on the BLE_SCALE_* UUIDs and the N1 (mini) scale, whose name ends with "N1", on the
 * BLE_MINI_SCALE_* UUIDs. The other devices give their name and the service and characteristic
 * that carry their results.
 */
public abstract class BaseBleDeviceHelp {

    /**
     * These are Bluetooth base UUIDs with 16-bit short ids; they are not final because the
     * five-argument constructor replaces the first two.
     */
    protected String BLE_SCALE_SERVICE_UUID = "0000ffb0-0000-1000-8000-00805f9b34fb";
    protected String BLE_SCALE_TEST_RESULT_CHARACTERISTIC_UUID = "0000ffb2-0000-1000-8000-00805f9b34fb";
    protected String BLE_SCALE_SET_USER_CHARACTERISTIC_UUID = "0000ffb1-0000-1000-8000-00805f9b34fb";
    protected String BLE_MINI_SCALE_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    protected String BLE_MINI_SCALE_TEST_RESULT_CHARACTERISTIC_UUID = "0000ffe4-0000-1000-8000-00805f9b34fb";
    protected String BLE_MINI_SCALE_SET_USER_CHARACTERISTIC_UUID = "0000ffe9-0000-1000-8000-00805f9b34fb";

    protected UZModuleContext uzModuleContext;
    protected BleDeviceCallBack bleDeviceCallBack;
    /**
     * This is read in onScanning at each hit, so a change made during a search applies to the next
     * device found.
     */
    protected boolean autoConnectDefaultDevice;
    // 名称过滤：只接受以此开头的设备
    protected String deviceNamePrefix = "Scale";
    // 搜索到的设备，按地址
    protected Map<String, BleDevice> deviceMap = new HashMap<String, BleDevice>();
    /**
     * This holds the same devices as deviceMap, in order of discovery; callbacks receive this list
     * itself, so it keeps growing and is cleared by the next search.
     */
    protected ArrayList<BleDeviceModule> bleDeviceList = new ArrayList<BleDeviceModule>();
    // 当前连接（或最后连接）的设备
    protected BleDevice mBleDevice;

    // N1 packet header fields and the payload gathered over the packets of one result
    protected byte packageOrder;
    protected byte infoNumber;
    protected byte message;
    protected int testFailed;
    protected int nextData;
    /**
     * This is emptied on each successful connection, so gathering for a newly connected device
     * starts from nothing.
     */
    protected StringBuilder strBuilder = new StringBuilder();

    protected BaseBleDeviceHelp(UZModuleContext uzModuleContext, BleDeviceCallBack bleDeviceCallBack) {
        this.uzModuleContext = uzModuleContext;
        this.bleDeviceCallBack = bleDeviceCallBack;
    }

    protected BaseBleDeviceHelp(UZModuleContext uzModuleContext, BleDeviceCallBack bleDeviceCallBack,
                                String deviceNamePrefix, String serviceUuid, String resultCharacteristicUuid) {
        this(uzModuleContext, bleDeviceCallBack);
        this.deviceNamePrefix = deviceNamePrefix;
        // Only the M1 service and result characteristic are replaced; the set-user and mini-scale
        // UUIDs keep their defaults.
        this.BLE_SCALE_SERVICE_UUID = serviceUuid;
        this.BLE_SCALE_TEST_RESULT_CHARACTERISTIC_UUID = resultCharacteristicUuid;
    }

    public abstract boolean isAutoConnectDefaultDevice();

    public abstract void setAutoConnectDefaultDevice(boolean autoConnectDefaultDevice);

    public void setUzModuleContext(UZModuleContext uzModuleContext) {
        this.uzModuleContext = uzModuleContext;
    }

    /** Subscribes to the results of a device whose name does not end with "N1". */
    protected abstract void notifyM1();

    /** Subscribes to the results of an N1 scale. */
    protected abstract void notifyN1();

    /**
     * 搜索设备：每找到一个符合名称的设备通知一次，搜索结束时通知全部结果。自动连接时连接第一个符合的设备，并停止搜索。
     */
    public ResultModule searchBleDevice() {
        // The answer only says the scan was requested; it is SUCCESS before any device is seen,
        // and findings arrive through the callback.
        ResultModule resultModule = new ResultModule();
        resultModule.setResult("SUCCESS");
        resultModule.setResultMsg("操作成功");
        // A new search forgets earlier finds, so connectDeviceByAddress only accepts devices seen
        // again in this search.
        deviceMap.clear();
        bleDeviceList.clear();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // A failed start is only logged; no callback reports it.
                Log.d("BleResultsTAG", "onScanStarted " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                String name = bleDevice.getName();
                // The filter skips nameless devices, names without the prefix and MACs already
                // recorded. The prefix test is case-sensitive: with the default prefix "Scale01"
                // is kept but "scale01" is dropped.
                if (name == null || !name.startsWith(deviceNamePrefix) || deviceMap.containsKey(bleDevice.getMac())) {
                    return;
                }
                deviceMap.put(bleDevice.getMac(), bleDevice);
                BleDeviceModule module = toModule(bleDevice);
                bleDeviceList.add(module);
                if (bleDeviceCallBack != null) {
                    bleDeviceCallBack.OnSearchResult(uzModuleContext, bleDeviceList, module);
                }
                if (autoConnectDefaultDevice) {
                    connectBle(bleDevice);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                if (bleDeviceCallBack != null) {
                    // This uses the filtered list, not the library's scanResultList, so
                    // foundDevice is false when no name passed the filter.
                    bleDeviceCallBack.OnBleScanFinished(uzModuleContext, bleDeviceList, !bleDeviceList.isEmpty());
                }
            }
        });
        return resultModule;
    }

    /**
     * Connects only to an address that a search found; otherwise FAIL. SUCCESS means the connect
     * call was issued.
     */
    public ResultModule connectDeviceByAddress(String deviceAddress) {
        ResultModule resultModule = new ResultModule();
        resultModule.setResult("SUCCESS");
        resultModule.setResultMsg("");
        // The address must equal getMac() exactly as scanned, since the HashMap key match is
        // case-sensitive.
        if (deviceMap.containsKey(deviceAddress)) {
            connectBle(deviceMap.get(deviceAddress));
        } else {
            resultModule.setResult("FAIL");
            resultModule.setResultMsg("未能找到有效设备");
        }
        return resultModule;
    }

    /**
     * 停止搜索并连接设备；连接成功后打开通知，开始接收测量数据。
     */
    protected void connectBle(BleDevice bleDevice) {
        // Scanning stops before any connect, including a connect by address made while a search
        // runs.
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.d("BleResultsTAG", "onConnectFail " + exception.getDescription());
                if (bleDeviceCallBack != null) {
                    bleDeviceCallBack.OnConnectResult(uzModuleContext, toModule(bleDevice), 0,
                            "连接失败:" + exception.getDescription());
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, int status) {
                // The device is stored before the notify calls, so measureSuccess, which names the
                // device from mBleDevice, reports this one.
                mBleDevice = bleDevice;
                strBuilder.setLength(0);
                if (bleDeviceCallBack != null) {
                    bleDeviceCallBack.OnConnectResult(uzModuleContext, toModule(bleDevice), 1, "连接成功");
                }
                // The suffix test is case-sensitive: "ScaleN1" goes to notifyN1, while "ScaleM1"
                // or "Scalen1" goes to notifyM1.
                if (bleDevice.getName().endsWith("N1")) {
                    notifyN1();
                } else {
                    notifyM1();
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, int status) {
                if (bleDeviceCallBack != null) {
                    // Active and passive disconnects are reported alike, and mBleDevice keeps this
                    // device afterwards.
                    bleDeviceCallBack.OnDisConnect(uzModuleContext, toModule(bleDevice));
                }
            }
        });
    }

    /**
     * Parses a complete N1 result frame and reports it.
     */
    public void showDataToUi(byte[] srcData) {
        BleSoApi api = BleSoApi.getInstance();
        // Age, height and sex are read from BleSoApi when each frame is parsed, so they must be
        // set before measuring; a new parser is built per frame.
        EvaluationResultBean resultBean = new ScalesUtils(new N1ScalesUtil()).getResultData(
                api.getUserAge(), api.getUserHeight(), api.getUserSex(), srcData);
        if (resultBean != null) {
            measureSuccess(resultBean);
        } else {
            // A null bean from the parser is reported as an error message, not as an empty result.
            measureFailure("小白解析数据有误");
        }
    }

    /** 测量成功：结果带上测试者姓名，通知页面。 */
    protected void measureSuccess(EvaluationResultBean resultBean) {
        if (BleSoApi.getInstance() != null) {
            resultBean.setUserName(BleSoApi.getInstance().getUserTrueName());
        }
        if (bleDeviceCallBack != null) {
            // toModule(mBleDevice) needs a device, so results are meant to come only after a
            // successful connection.
            bleDeviceCallBack.OnBleDReadData(uzModuleContext, toModule(mBleDevice), resultBean);
        }
    }

    protected void measureFailure(String errMsg) {
        Log.d("BleResultsTAG", "measureFailure " + errMsg);
        if (bleDeviceCallBack != null) {
            bleDeviceCallBack.OnBleDeviceErrorMessage(uzModuleContext, errMsg);
        }
    }

    /** Disconnects the current device; nothing happens when it is not connected. */
    public void disconnect() {
        if (mBleDevice != null) {
            BleManager.getInstance().disconnect(mBleDevice);
        }
    }

    public ResultModule stopBleDevice() {
        // This cancels any scan, then disconnects. deviceMap is kept, so connectDeviceByAddress
        // can reconnect without a new search.
        BleManager.getInstance().cancelScan();
        disconnect();
        ResultModule resultModule = new ResultModule();
        resultModule.setResult("SUCCESS");
        resultModule.setResultMsg("操作成功");
        return resultModule;
    }

    /**
     * Only the name and MAC are copied, and that is all the page receives.
     */
    private static BleDeviceModule toModule(BleDevice bleDevice) {
        BleDeviceModule module = new BleDeviceModule();
        module.setName(bleDevice.getName());
        module.setAddress(bleDevice.getMac());
        return module;
    }

    /**
     * 字节数组转十六进制字符串（小写，每字节两位）；空数组返回null
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length <= 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255: (byte) -1 gives "ff" and 10
            // gives "a", padded to "0a", so {10, -1} becomes "0aff".
            String hv = Integer.toHexString(src[i] & 0xFF);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 两个字符转一个字节；空串返回null
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        char[] hexChars = hexString.toUpperCase().toCharArray();
        // Two characters make one byte, so an odd last character is dropped; for example, "0AF"
        // yields a single byte.
        byte[] d = new byte[hexChars.length / 2];
        for (int i = 0; i < d.length; i++) {
            // The high digit is shifted four bits and ORed with the low digit: if charToByte gives
            // digit values, "0A" is 0x0A and "FF" is 0xFF, which the cast stores as -1.
            d[i] = (byte) (HexUtil.charToByte(hexChars[i * 2]) << 4 | HexUtil.charToByte(hexChars[i * 2 + 1]));
        }
        return d;
    }
}
