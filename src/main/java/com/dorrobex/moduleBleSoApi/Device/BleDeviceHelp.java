/*
 * Reads body-scale results over Bluetooth for two scale families through one shared singleton, and
 * ends each evaluated result in the base class's measureSuccess or measureFailure. On the M1 path,
 * a nonzero weight frame triggers a write of the user's age, height and sex from BleSoApi, and a
 * later non-weight frame is evaluated. On the N1 path, the user data is written as soon as the
 * subscription succeeds. Multi-frame N1 results are gathered as hex in the inherited strBuilder
 * until the last frame lets the whole packet be rebuilt and evaluated. The inherited frame fields
 * and strBuilder are shared across notifications.
 */
package com.dorrobex.moduleBleSoApi.Device;

import android.util.Log;

import cn.com.bodivis.scalelib.BleManager;
import cn.com.bodivis.scalelib.bean.EvaluationResultBean;
import cn.com.bodivis.scalelib.callback.BleNotifyCallback;
import cn.com.bodivis.scalelib.callback.BleWriteCallback;
import cn.com.bodivis.scalelib.exception.BleException;
import cn.com.bodivis.scalelib.scale.M1ScalesUtil;
import cn.com.bodivis.scalelib.scale.N1ScalesUtil;
import cn.com.bodivis.scalelib.scale.ScalesUtils;
import cn.com.bodivis.scalelib.utils.HexUtil;

import com.dorrobex.moduleBleSoApi.BleSoApi;
import com.dorrobex.moduleBleSoApi.DataModule.ResultModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Arrays;

public class BleDeviceHelp extends BaseBleDeviceHelp {

    protected  static BleDeviceHelp bleDeviceHelp;

    @Override
    public boolean isAutoConnectDefaultDevice() {
        return autoConnectDefaultDevice;
    }

    @Override
    public void setAutoConnectDefaultDevice(boolean autoConnectDefaultDevice) {
        this.autoConnectDefaultDevice = autoConnectDefaultDevice;
    }

    private BleDeviceHelp(UZModuleContext uzModuleContext,BleDeviceCallBack bleDeviceCallBack){
        super(uzModuleContext,bleDeviceCallBack);

    }
    /**
     * Passing both arguments null only reads the current instance, which may still be null.
     * Otherwise the first call creates the instance. Later calls replace the context when it is
     * non-null but ignore the callback, so the first callback stays in place.
     */
    public static  BleDeviceHelp getInstance(UZModuleContext uzModuleContext,BleDeviceCallBack bleDeviceCallBack) {
        if (uzModuleContext==null&&bleDeviceCallBack==null){
            return bleDeviceHelp;
        }else{
            if (bleDeviceHelp == null) {
                bleDeviceHelp = new BleDeviceHelp(uzModuleContext, bleDeviceCallBack);
            } else {
                if(uzModuleContext!=null){
                    bleDeviceHelp.setUzModuleContext(uzModuleContext);
                }

            }
            return bleDeviceHelp;
        }

    }

    @Override
    protected void notifyM1() {
        // No user data is written on subscription; it goes out only after parseOldScaleData sees a
        // nonzero weight. A subscription failure is only logged and does not call measureFailure.
        BleManager.getInstance().notify(
                mBleDevice,  BLE_SCALE_SERVICE_UUID,
                BLE_SCALE_TEST_RESULT_CHARACTERISTIC_UUID,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.d("BleResultsTAG", "onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        Log.d("BleResultsTAG", "onNotifyFailure");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.d("BleResultsTAG", "大白读特征值获取数据成功");
                        // Exceptions from parsing, including those from the scale library, become
                        // a measureFailure instead of escaping the Bluetooth callback.
                        try {
                            parseOldScaleData(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            measureFailure("解析大白数据有误2");
                        }

                    }
                });
    }



    /**
     * A frame longer than four bytes with bytes 2 and 3 both zero is a weight frame; any other
     * frame is a result frame. Only result frames return an evaluation and report success or
     * failure. Weight frames and null input return null without reporting.
     */
    public EvaluationResultBean parseOldScaleData(byte[] srcData) {
        EvaluationResultBean scalesModule = null;
        if (srcData != null) {
            if (srcData.length > 4 && srcData[2] == 0x00
                    && srcData[3] == 0x00) {
                ScalesUtils scalesUtils = new ScalesUtils(new M1ScalesUtil());
                float scalesWeight = scalesUtils.parseWeight(srcData);
                if (scalesWeight == 0) {
                    Log.d("BleResultsTAG", "weight == 0");
                } else {
                    writeValueToOldScale();
                }
            } else {
                Log.d("BleResultsTAG", Arrays.toString(srcData));
                ScalesUtils scalesUtils = new ScalesUtils(new M1ScalesUtil());
                // Uses the age, height and sex that BleSoApi holds at this moment, so they must be
                // set before the result frame arrives.
                scalesModule = scalesUtils.getResultData(
                        BleSoApi.getInstance().getUserAge(),
                        BleSoApi.getInstance().getUserHeight(),
                        BleSoApi.getInstance().getUserSex(), srcData);
                if (scalesModule != null) {
                    measureSuccess(scalesModule);
                } else {
                    measureFailure("测试失败");
                }
            }
        }
        return scalesModule;
    }

    /**
     * Writes two lowercase hex digits per byte and pads single digits with a zero, so {0x0A,
     * (byte) 0xFF} gives "0aff". Null or empty input returns null, not an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        String stringBuilder = "";
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // The mask stops negative bytes from sign-extending, so (byte) 0xFF prints as ff, not
            // ffffffff.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder +=(0);
            }
            stringBuilder +=(hv);
        }
        return stringBuilder;
    }
    /**
     * Each character pair becomes one byte, with the first character as the high nibble. An odd
     * trailing character is dropped by the integer halving, and null or empty input returns null.
     * Uppercasing lets bytesToHexString output be fed straight back in.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (HexUtil.charToByte(hexChars[pos]) << 4 | HexUtil
                    .charToByte(hexChars[pos + 1]));
        }
        return d;
    }
    /**
     * A failed write here is only logged and does not call measureFailure, unlike
     * writeValueToMini1Scale.
     */
    private void writeValueToOldScale() {
        byte[] data = new ScalesUtils(new M1ScalesUtil()).packageDownData(BleSoApi.getInstance().getUserAge(), BleSoApi.getInstance().getUserHeight(), BleSoApi.getInstance().getUserSex());

        BleManager.getInstance().write(
                mBleDevice,
                BLE_SCALE_SERVICE_UUID,
                BLE_SCALE_SET_USER_CHARACTERISTIC_UUID,
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(final int current, final int total,
                                               final byte[] justWrite) {
                        Log.d("BleResultsTAG", "onWriteSuccess  ");
                    }
                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Log.d("BleResultsTAG",
                                "onWriteFailure  " + exception.getDescription());
                    }
                });
    }

    @Override
    protected void notifyN1(){
        // Unlike notifyM1, this writes the user data as soon as the subscription succeeds and
        // reports a subscription failure through measureFailure. Incoming frames are not wrapped
        // in a try/catch.
        BleManager.getInstance().notify(
                mBleDevice,
                BLE_MINI_SCALE_SERVICE_UUID,
                BLE_MINI_SCALE_TEST_RESULT_CHARACTERISTIC_UUID,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.d("BleResultsTAG", "onNotifySuccess mUser ");
                        byte[] byteArr;
                        ScalesUtils scalesUtils = new ScalesUtils(
                                new N1ScalesUtil());

                            byteArr = scalesUtils.packageDownData(
                                    BleSoApi.getInstance().getUserAge(),
                                    BleSoApi.getInstance().getUserHeight(),
                                    BleSoApi.getInstance().getUserSex());

                        writeValueToMini1Scale(byteArr);
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        Log.e("BleResultsTAG", exception.getDescription());
                        measureFailure("小白写入数据失败");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.d("BleResultsTAG", "接收mini数据 srcData");
                        parseMINI2Data(data);
                    }

                });
    }

    /**
     * Byte 1 is kept as packageOrder, byte 2 as infoNumber and byte 3 as flags: bit 0 marks a
     * failed test and bit 1 marks that more frames follow. Frames need at least 8 bytes, since 4
     * bytes of framing are cut from each end.
     */
    public void parseMINI2Data(byte[] srcData) {
        Log.d("BleResultsTAG", "接收MINI2数据 srcData长度" + srcData.length);
        if (srcData == null) {
            return;
        }
        packageOrder = srcData[1];
        infoNumber = srcData[2];
        message = srcData[3];
        // Example: flags 0x02 give testFailed 0 and nextData 1, so the frame is buffered. Flags
        // 0x00 end the result, and 0x01 or 0x03 report a failure.
        testFailed = message & 0x01;
        nextData = (message & 0x02) >> 1;
        if (testFailed == 0x01) {
            measureFailure("小白硬件返回测试失败");
            Log.d("BleResultsTAG", "测试失败");
            return;
        }
        if (nextData == 0x01) {
            String hexStr = bytesToHexString(srcData);
            // Cutting 8 hex characters from each end drops 4 bytes of framing, so a 20-byte
            // frame's 40 characters leave 24, which is 12 payload bytes.
            String payloadHex = hexStr.substring(8, hexStr.length() - 8);
            strBuilder.append(payloadHex);
            byte[] returnByte;
            ScalesUtils scalesUtils = new ScalesUtils(new N1ScalesUtil());
            // Each continuation frame is answered by writing the library's conversionCodeData(143)
            // to the set-user characteristic.
            returnByte = scalesUtils.conversionCodeData(143);
            writeValueToMini1Scale(returnByte);
        } else if (nextData == 0) {
            // A frame with packageOrder 1 and infoNumber 29 is evaluated as received, without
            // touching strBuilder.
            if (infoNumber == 29 && packageOrder == 1) {
                showDataToUi(srcData);
                return;
            }
            // The final payload is joined to the buffered ones and wrapped in a fixed 4-byte
            // header and trailer. One 20-byte continuation frame plus a 20-byte final frame give 4
            // + 12 + 12 + 4 = 32 bytes. The buffer is cleared only after evaluation.
            byte[] header = new byte[4];
            byte[] trailer = new byte[4];
            header[0] = (byte) 188;
            header[1] = 1;
            header[2] = 29;
            header[3] = 4;
            trailer[0] = (byte) 212;
            trailer[1] = (byte) 198;
            trailer[2] = (byte) 200;
            trailer[3] = (byte) 212;
            String hexStr = bytesToHexString(srcData);
            String payloadHex = hexStr.substring(8, hexStr.length() - 8);
            strBuilder.append(payloadHex);
            strBuilder.append(bytesToHexString(trailer));
            showDataToUi(hexStringToBytes(bytesToHexString(header)
                    + strBuilder.toString()));
            strBuilder.setLength(0);
        }
    }

    @Override
    public void showDataToUi(byte[] srcData) {
        // Evaluates a complete N1 packet with the current BleSoApi user values and reports either
        // measureSuccess or measureFailure.
        EvaluationResultBean scalesModule = new ScalesUtils(new N1ScalesUtil()).getResultData(
                BleSoApi.getInstance().getUserAge(), BleSoApi.getInstance().getUserHeight(),
                BleSoApi.getInstance().getUserSex(), srcData);
        if (scalesModule != null) {
            Log.d("BleResultsTAG", "showDataToUiFailed");
            measureSuccess(scalesModule);
        } else {
            Log.d("BleResultsTAG", "showDataToUiFailed");
            measureFailure("小白解析数据有误");
        }
    }

    /**
     * Carries both the initial user data and the continuation replies; any failed write reports
     * measureFailure.
     */
    private void writeValueToMini1Scale(final byte[] userInfo) {
        BleManager.getInstance().write(
                mBleDevice,
                BLE_MINI_SCALE_SERVICE_UUID,
                BLE_MINI_SCALE_SET_USER_CHARACTERISTIC_UUID,
                userInfo,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total,
                                               final byte[] justWrite) {
                        Log.d("BleResultsTAG", "onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Log.d("BleResultsTAG",
                                "onWriteFailure  " + exception.getDescription());
                        measureFailure("写入测试者信息失败");
                    }
                });
    }

    @Override
    public ResultModule connectDeviceByAddress(String deviceAddress){
        ResultModule resultModule=new ResultModule();
        resultModule.setResult("SUCCESS");
        resultModule.setResultMsg("");
        if (deviceMap.containsKey(deviceAddress)){
            connectBle(deviceMap.get(deviceAddress));
        }else{
            resultModule.setResult("FAIL");
            resultModule.setResultMsg("未能找到有效设备");
        }
        return resultModule;
    }


}
