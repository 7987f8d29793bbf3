/*
 * Reads a measurement of type XT, NS or DGC from a meter over Bluetooth, and also carries copies
 * of the M1 and N1 scale handling used by BleDeviceHelp. notifyM1 routes each notification to
 * parseXtData. parseXtData decodes the value from bytes 10 and 11, picks the type from byte 1,
 * disconnects, and hands a map of the reading with the device name and address to the stored
 * callback. notifyN1 and its helpers buffer multi-frame scale results in the inherited strBuilder
 * and frame fields until showDataToUi evaluates them. getInstance keeps one shared instance.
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

import com.dorrobex.moduleBleSoApi.BleSoApi;
import com.dorrobex.moduleBleSoApi.DataModule.BleDeviceModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

//血糖仪设备工具类
public class BleXtDeviceHelp extends BaseBleDeviceHelp {

    private static BleXtDeviceHelp bleDeviceHelp;

    @Override
    public boolean isAutoConnectDefaultDevice() {
        return autoConnectDefaultDevice;
    }

    @Override
    public void setAutoConnectDefaultDevice(boolean autoConnectDefaultDevice) {
        this.autoConnectDefaultDevice = autoConnectDefaultDevice;
    }

    /**
     * Passes a device name string and the standard Bluetooth Glucose service (0x1808) and Glucose
     * Measurement characteristic (0x2A18) UUIDs to the base constructor.
     */
    private BleXtDeviceHelp(UZModuleContext uzModuleContext,BleDeviceCallBack bleDeviceCallBack){
        super(uzModuleContext,bleDeviceCallBack,"BeneCheck","00001808-0000-1000-8000-00805F9B34FB","00002a18-0000-1000-8000-00805F9B34FB");

    }
    /**
     * Passing both arguments null returns the current instance, which may be null. Unlike
     * BleDeviceHelp.getInstance, a later call with a null context but a non-null callback passes
     * that null context to setUzModuleContext. A callback given after creation is ignored.
     */
    public static BleXtDeviceHelp getInstance(UZModuleContext uzModuleContext, BleDeviceCallBack bleDeviceCallBack) {
        if (uzModuleContext==null&&bleDeviceCallBack==null){
            return bleDeviceHelp;
        }else{
            if (bleDeviceHelp == null) {
                bleDeviceHelp = new BleXtDeviceHelp(uzModuleContext, bleDeviceCallBack);
            } else {
                bleDeviceHelp.setUzModuleContext(uzModuleContext);
            }
            return bleDeviceHelp;
        }

    }

    /**
     * Subscription success and failure are only logged. Each changed value goes to parseXtData,
     * and any exception it throws becomes a measureFailure.
     */
    @Override
    public void notifyM1() {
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
                        Log.d("BleResultsTAG", "血糖特征值获取数据成功");
                        try {
                            parseXtData(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            measureFailure("解析大白数据有误2");
                        }

                    }
                });
    }


    /**
     * Needs at least 12 bytes. Byte 1 selects the type: 0x41 is XT, 0x51 is NS and 0x61 is DGC.
     * Any other value reports nothing and keeps the connection open.
     */
    public void parseXtData(byte[] data){
        // The mantissa is 12 bits: all of byte 10 plus the low nibble of byte 11 as bits 8 to 11.
        int  value=data[10]&0xff | ((data[11] & 0x0f) << 8);
        // The exponent comes from the high nibble of byte 11. Trace for byte 11 = 0xB0: it
        // sign-extends to 0xFFFFFFB0, XOR 0xFF gives 0xFFFFFF4F, the byte cast gives 0x4F,
        // shifting right by 4 gives 4, and adding 1 gives 5. Bit 7 is set, so the check below
        // makes it -5.
        int power= ((byte)(data[11]^0xff) >> 4)+1;
        if ((data[11] & 0x80) ==0x80) {
            power=-1*power;
        }
        // Scales by 10^5. With byte 10 = 0x2C and byte 11 = 0xB0, 44 × 10^-5 × 1000 × 100 gives
        // 44, up to floating-point rounding.
        Double result=value*Math.pow(10,power) * 1000* 100;
        Map<String, String> mapRes = new HashMap<String,String>();
        String desStr="特征值改变回调：";
        boolean readDataFlag=false;
        if(data[1]==0x41){
            desStr +=" 血糖="+result.toString();
            mapRes.put("dataType", "XT");
            // The callback receives the keys dataType, dataValue and dataDesc. dataValue is
            // formatted with %f, so it carries six decimals in the default locale.
            mapRes.put("dataValue",String.format("%f", result));
            mapRes.put("dataDesc", "血糖");
            readDataFlag=true;
        }else if(data[1]==0x51){
            desStr +="尿酸="+result.toString();
            mapRes.put("dataType", "NS");
            mapRes.put("dataValue",String.format("%f", result));
            mapRes.put("dataDesc", "尿酸");
            readDataFlag=true;
        }else if(data[1]==0x61){
            desStr +="胆固醇="+result.toString();
            mapRes.put("dataType", "DGC");
            mapRes.put("dataValue",String.format("%f", result));
            mapRes.put("dataDesc", "胆固醇");
            readDataFlag=true;
        }
        // Disconnects before the callback, so one reading ends the session. The disconnect still
        // happens when no callback was given.
        if(readDataFlag){
            Log.d("BleResultsTAG", desStr);
            disconnect();
            if(bleDeviceCallBack !=null) {
                BleDeviceModule bleDeviceModule = new BleDeviceModule();
                bleDeviceModule.setName(mBleDevice.getName());
                bleDeviceModule.setAddress(mBleDevice.getDevice().getAddress());
                bleDeviceCallBack.OnBleDReadData(uzModuleContext, bleDeviceModule,mapRes);
            }
        }
    }

    /**
     * Uses the same M1 split as BleDeviceHelp: a weight frame with nonzero weight triggers
     * writeValueToOldScale, and any other frame is evaluated and reported. This class's notifyM1
     * routes frames to parseXtData instead.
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
     * Writes M1 user data built from BleSoApi's age, height and sex; a failed write is only
     * logged.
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

    /**
     * Writes the N1 user data once the subscription succeeds, and a failed subscription reports
     * measureFailure. Each changed value goes to parseMINI2Data without a try/catch.
     */
    @Override
    public void notifyN1(){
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

                        byteArr = scalesUtils.packageDownData( BleSoApi.getInstance().getUserAge(),  BleSoApi.getInstance().getUserHeight(),  BleSoApi.getInstance().getUserSex());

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
     * Byte 3 carries the flags: bit 0 set means the scale reported a failed test, and bit 1 set
     * means more frames follow. Frames must be at least 8 bytes, as 4 bytes of framing are cut
     * from each end of the hex text.
     */
    public void parseMINI2Data(byte[] srcData) {
        Log.d("BleResultsTAG", "接收MINI2数据 srcData长度" + srcData.length);
        if (srcData == null) {
            return;
        }
        packageOrder = srcData[1];
        infoNumber = srcData[2];
        message = srcData[3];
        testFailed = message & 0x01;
        nextData = (message & 0x02) >> 1;
        if (testFailed == 0x01) {
            measureFailure("小白硬件返回测试失败");
            Log.d("BleResultsTAG", "测试失败");
            return;
        }
        // When more frames follow, the middle of this frame is buffered as hex and the reply from
        // conversionCodeData(143) is written back to the scale.
        if (nextData == 0x01) {
            String hexStr = bytesToHexString(srcData);
            String payloadHex = hexStr.substring(8, hexStr.length() - 8);
            strBuilder.append(payloadHex);
            byte[] returnByte;
            ScalesUtils scalesUtils = new ScalesUtils(new N1ScalesUtil());
            returnByte = scalesUtils.conversionCodeData(143);
            writeValueToMini1Scale(returnByte);
        } else if (nextData == 0) {
            // A lone frame with packageOrder 1 and infoNumber 29 is handed to showDataToUi
            // unchanged, leaving strBuilder untouched.
            if (infoNumber == 29 && packageOrder == 1) {
                showDataToUi(srcData);
                return;
            }
            // For the last of several frames, the buffered payloads plus this one are wrapped in a
            // fixed header and trailer. Two 20-byte frames yield 12 + 12 payload bytes and a
            // 32-byte packet.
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
            // The packet round-trips through hex because the buffer holds hex text; the header and
            // the lowercase payload are uppercased together on the way back.
            showDataToUi(hexStringToBytes(bytesToHexString(header)
                    + strBuilder.toString()));
            // The buffer is reset only after evaluation, so the next measurement starts with an
            // empty buffer.
            strBuilder.setLength(0);
        }
    }

    /**
     * Shared by the initial user-data write and the continuation replies; a failed write reports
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
}
