/*
 * Connects to one BLE device as a singleton helper and turns its notifications into results passed
 * to the base class callbacks. In the notifyM1 path, chunks are appended to readAllData under the
 * instance lock. A background thread started by the constructor parses the buffer once the device
 * has been quiet for more than 2 seconds, mapping quoted fields to a key/value map for
 * OnBleDReadData. In the notifyN1 path, user info is written once notifications are on, and
 * multi-packet replies are collected as hex in strBuilder, acknowledged packet by packet and
 * parsed by showDataToUi. parseOldScaleData parses frames with the same library and writes user
 * info back to the scale when a weight frame arrives.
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
import com.dorrobex.moduleBleSoApi.DataModule.BleDeviceModule;
import com.dorrobex.moduleBleSoApi.DataModule.ResultModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BleXzDeviceHelp extends BaseBleDeviceHelp {

    /**
     * Bytes of the record being received, or null when nothing is pending. Writes happen under the
     * instance lock, and the polling thread sets it back to null after each parse attempt.
     */
    private byte[] readAllData;
    private static BleXzDeviceHelp bleDeviceHelp;
    @Override
    public boolean isAutoConnectDefaultDevice() {
        return autoConnectDefaultDevice;
    }

    @Override
    public void setAutoConnectDefaultDevice(boolean autoConnectDefaultDevice) {
        this.autoConnectDefaultDevice = autoConnectDefaultDevice;
    }

    /**
     * Passes the service and notify characteristic UUIDs to the base class and starts the polling
     * thread at once, so every instance owns one endless poller; getInstance keeps that to a
     * single instance.
     */
    private BleXzDeviceHelp(UZModuleContext uzModuleContext, BleDeviceCallBack bleDeviceCallBack){
        super(uzModuleContext, bleDeviceCallBack,"CardioChek",
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff4-0000-1000-8000-00805f9b34fb");
        startCompleteDataCheck();
    }
    /**
     * With both arguments null, returns the current instance unchanged, which is null if none was
     * ever built. Otherwise it builds the instance on the first call or swaps in the new module
     * context; the callback is only taken on first creation.
     */
    public static BleXzDeviceHelp getInstance(UZModuleContext uzModuleContext, BleDeviceCallBack bleDeviceCallBack){
        if (uzModuleContext==null&&bleDeviceCallBack==null){
            return bleDeviceHelp;
        }else{
            if (bleDeviceHelp == null){
                bleDeviceHelp = new BleXzDeviceHelp(uzModuleContext,bleDeviceCallBack);
            }else{
                bleDeviceHelp.setUzModuleContext(uzModuleContext);
            }
            return bleDeviceHelp;
        }
    }

    /**
     * Returns capture group 1 of the first match, or "" when nothing matches; the loop body
     * returns on its first pass. The regex needs at least one group, or group(1) throws.
     */
    public static String firstGroup(String text,String regex){
        Pattern pattern = Pattern.compile(regex);// 匹配的模式
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            return m.group(1);
        }
        return "";
    }
    /**
     * Collects group 1 of every non-overlapping match in order, and returns an empty list when
     * there is none.
     */
    public static List<String> allGroups(String text,String regex){
        List<String> list = new ArrayList<String>();
        Pattern pattern = Pattern.compile(regex);// 匹配的模式
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }
    /**
     * Time of the last received chunk, set when notifications start and on each chunk; the poller
     * measures silence from it.
     */
    long lastRecvTimeStamp;
    // 后台轮询：超过2秒未收到新数据即视为一次完整数据，解析并回调
    private void startCompleteDataCheck(){
        // Checks every 100 ms for the rest of the process. The sleep sits outside the synchronized
        // block, so the notification thread can take the lock and append between checks.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true){
                    // Under the same lock as the append, so a chunk that arrives while the buffer
                    // is parsed is kept for the next record and not cleared with this one.
                    synchronized (BleXzDeviceHelp.this) {
                    if (readAllData!=null) {
                        long curTimeStamp = System.currentTimeMillis();
                        long timeOutVal = curTimeStamp-lastRecvTimeStamp;
                        // Example: last chunk at 10000 ms and a check at 12050 ms gives 2050 >
                        // 2000, so the record is parsed; a check at 11900 ms gives 1900 and keeps
                        // waiting.
                        if (timeOutVal>2000) {
                            try {
                                // Any exception here, including in the callback, lands in the
                                // catch and is reported as a failure. The buffer is still cleared
                                // afterwards.
                                String readStr = new String(readAllData, "GB18030");
                                Log.d("BleResultsTAG", bytesToHexString(readAllData));
                                Log.d("BleResultsTAG", readStr);
                                // The lazy group takes the shortest text between two quote marks,
                                // so the input "A: 7" x "B:9" yields ["A: 7", "B:9"].
                                String regex = "\"(.*?)\"";
                                BleXzDeviceHelp.firstGroup(readStr,regex);
                                List<String> strList = BleXzDeviceHelp.allGroups(readStr,regex);
                                if (strList.size()>0){
                                    Map<String,String> resultMap = new HashMap<String,String>();
                                    int nIndex = 0;
                                    // nIndex only advances for items that contain a colon, so
                                    // items without one are skipped and do not shift the positions
                                    // of later fields.
                                    for (String itemStr : strList) {
                                        // The field's position, not its own label, picks the key
                                        // for the first five fields; from the sixth on, the
                                        // device's label text is kept as the key.
                                        String []seperatedArray=itemStr.split(":");
                                        if (seperatedArray.length>1) {
                                            String keyName = seperatedArray[0];
                                            String keyValue = seperatedArray[1];
                                            switch (nIndex) {
                                                case 0://SEQ_NO
                                                    keyName = "SEQ_NO";
                                                    break;
                                                case 1://Date
                                                    keyName = "DATE";
                                                    break;
                                                case 2://time
                                                    keyName = "TIME";
                                                    // A time value holds a colon itself, so "Time:10:30"
                                                    // splits into three parts and is rejoined as
                                                    // "10:30". This only happens when there are exactly
                                                    // three parts.
                                                    if (seperatedArray.length==3){
                                                        keyValue=seperatedArray[1]+":"+seperatedArray[2];
                                                    }
                                                    break;
                                                case 3://result
                                                    keyName = "TEST_RESULT";
                                                    // The value sent by the device is replaced by this
                                                    // fixed text whatever it was.
                                                    keyValue = "血液检测";

                                                    break;
                                                case 4://BATCH_NO
                                                    keyName = "BATCH_NO";
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Keys and values are trimmed; a later field whose key
                                            // repeats an earlier one overwrites it in the map.
                                            keyName = keyName.trim();
                                            keyValue = keyValue.trim();
                                            resultMap.put(keyName, keyValue);
                                            nIndex++;
                                        }
                                    }
                                    // The callback is only made when at least one quoted field was
                                    // found. It needs mBleDevice set by a connection, because the
                                    // device name and address are read from it.
                                    if (bleDeviceCallBack!=null){
                                        BleDeviceModule module = new BleDeviceModule();
                                        module.setName(mBleDevice.getName());
                                        module.setAddress(mBleDevice.getDevice().getAddress());
                                        bleDeviceCallBack.OnBleDReadData(uzModuleContext, module,resultMap);
                                    }
                                }
                            }catch (Exception ex){
                                measureFailure("解析大白数据有误1");
                            }
                            // Cleared after every attempt, success or failure, so the next chunk
                            // starts a new record.
                            readAllData = null;
                        }
                    }
                    }
                    try {
                        Thread.sleep(100);
                    }catch (Exception ex){}
                }
            }
        });
        thread.start();
    }
    /**
     * @Description 打开通知，处理数据
     */
    @Override
    protected void notifyM1() {
        // Drops any partial record left from an earlier subscription before new chunks arrive.
        lastRecvTimeStamp = System.currentTimeMillis();
        readAllData = null;
        BleManager.getInstance().notify(mBleDevice, BLE_SCALE_SERVICE_UUID, BLE_SCALE_TEST_RESULT_CHARACTERISTIC_UUID,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.d("BleResultsTAG", "onNotifySuccess");
                    }
                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.d("BleResultsTAG", "onNotifyFailure");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.d("BleResultsTAG", "大白读特征值获取数据成功");
                        try{
                            // Updating the timestamp and appending under one lock stops the poller
                            // from seeing an old timestamp and parsing half a record.
                            synchronized (BleXzDeviceHelp.this) {
                            lastRecvTimeStamp = System.currentTimeMillis();
                            if (readAllData==null){
                                readAllData = new byte[data.length];
                                System.arraycopy(data,0,readAllData,0,data.length);
                            }else{
                                // Growing the buffer means copying it each time. For example, a
                                // 20-byte buffer plus a 12-byte chunk becomes a new 32-byte array,
                                // with the old bytes at 0..19 and the chunk at 20..31.
                                byte[] tmpRead = new byte[readAllData.length];
                                System.arraycopy(readAllData,0,tmpRead,0,readAllData.length);
                                readAllData = new byte[data.length+tmpRead.length];
                                System.arraycopy(tmpRead,0,readAllData,0,tmpRead.length);
                                System.arraycopy(data,0,readAllData,tmpRead.length,data.length);
                            }
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                            measureFailure("解析大白数据有误2");
                        }
                    }
                });
    }

    /**
     * 老设备解析数据
     * @param srcData
     * @return
     */
    public EvaluationResultBean parseOldScaleData(byte[] srcData) {
        // Null input gives a null result with no callback.
        if (srcData == null){
            return null;
        }
        // A frame longer than 4 bytes with bytes 2 and 3 both zero is read only for its weight. A
        // zero weight is ignored; otherwise user info is written to the scale and null is
        // returned, since the full result comes in a later frame.
        if (srcData.length > 4 && srcData[2] == 0 && srcData[3] == 0) {
            float weight  = new ScalesUtils(new M1ScalesUtil()).parseWeight(srcData);
            if (weight == 0f){
                Log.d("BleResultsTAG","weight == 0");
                return null;
            }
            writeValueToOldScale();
        } else {
            Log.d("BleResultsTAG",Arrays.toString(srcData));
            // Any other frame is parsed as a full result using the age, height and sex held by
            // BleSoApi; the result is reported and returned, or a failure is reported.
            EvaluationResultBean resultBean = new ScalesUtils(new M1ScalesUtil()).getResultData(
                    BleSoApi.getInstance().getUserAge(), BleSoApi.getInstance().getUserHeight(), BleSoApi.getInstance().getUserSex(), srcData);
            if (resultBean != null ) {
                measureSuccess(resultBean);
                return resultBean;
            } else {
                measureFailure("测试失败");
            }
        }
        return null;
    }
    /**
     * @Description 连接成功后向蓝牙设备写入用户信息，蓝牙设备测量体重、脂肪、水分等数据
     */
    private void writeValueToOldScale() {
        // Packs age, height and sex into the frame sent to the scale. A failed write is only
        // logged and is not reported as a measurement failure.
        byte[] data = new ScalesUtils(new M1ScalesUtil()).packageDownData(
                BleSoApi.getInstance().getUserAge(), BleSoApi.getInstance().getUserHeight(), BleSoApi.getInstance().getUserSex());
        BleManager.getInstance().write(
                mBleDevice,
                BLE_SCALE_SERVICE_UUID,
                BLE_SCALE_SET_USER_CHARACTERISTIC_UUID,
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int i, int i1, byte[] bytes) {
                        Log.d("BleResultsTAG","onWriteSuccess  ");
                    }
                    @Override
                    public void onWriteFailure(BleException e) {
                        Log.d("BleResultsTAG","onWriteFailure  "+e.getDescription());
                    }
                });
    }
    /**
     * @Description 连接设备成功之后打开通知，测量完成后的测量接口
     */
    @Override
    protected void notifyN1() {
        // User info is written only from onNotifySuccess, so replies sent on the notify
        // characteristic after the write are not missed.
        BleManager.getInstance().notify(mBleDevice, BLE_MINI_SCALE_SERVICE_UUID,
                BLE_MINI_SCALE_TEST_RESULT_CHARACTERISTIC_UUID,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        //启用通知成功，向设备端写入用户信息
                        Log.d("BleResultsTAG", "onNotifySuccess mUser ");

                        byte[] byteArr = new ScalesUtils(new N1ScalesUtil()).packageDownData(
                                BleSoApi.getInstance().getUserAge(), BleSoApi.getInstance().getUserHeight(), BleSoApi.getInstance().getUserSex());
                        writeValueToMini1Scale(byteArr);
                    }
                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("BleResultsTAG", exception.getDescription());
                        measureFailure("小白写入数据失败");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] srcData) {
                        Log.d("BleResultsTAG", "接收mini数据 srcData");
                        parseMINI2Data(srcData);
                    }
                });
    }
    /**
     * Reads the frame header: byte 1 is the packet order, byte 2 the info number and byte 3 the
     * flags. Bit 0 of the flags marks a failed test and bit 1 marks more packets to follow. For
     * example, flags 0x02 give testFailed 0 and nextData 1, while 0x03 reports a failure.
     * packageOrder, infoNumber, message, testFailed, nextData and strBuilder are inherited fields.
     */
    public void parseMINI2Data(byte[] srcData) {
        Log.d("BleResultsTAG", "接收MINI2数据 srcData长度" + srcData.length);
        if (srcData == null) {
            return;
        }
        packageOrder = srcData[1];
        infoNumber = srcData[2];
        message = srcData[3];
        testFailed = message & 0x01; // 错误信息只有0和1，1表示测量失败
        nextData = (message & 0x02) >> 1; // 是否有后续数据包（bit1），1表示有
        if (testFailed == 0x01) {
            measureFailure("小白硬件返回测试失败");
            Log.d("BleResultsTAG", "测试失败");
        } else {
            if (nextData == 0x01) {              //还有后续数据包
                String hexStr = bytesToHexString(srcData);
                // Drops 4 header bytes (8 hex chars) and 4 trailing bytes. A 20-byte packet
                // becomes 40 hex chars, and chars 8..31 give 12 payload bytes; the packet must be
                // at least 8 bytes long for the substring bounds.
                String payloadHex = hexStr.substring(8, hexStr.length() - 8);
                strBuilder.append(payloadHex);
                // After buffering, sends the frame built by conversionCodeData(0x8f) back through
                // the user-info characteristic, before the next packet is handled.
                byte[] byteArr = new ScalesUtils(new N1ScalesUtil()).conversionCodeData(0x8f);
                writeValueToMini1Scale(byteArr);
            } else if (nextData == 0x00) {
                // A last packet with info number 0x1d and order 1 already holds the whole result
                // and is parsed as it stands.
                if (infoNumber == 0x1d && packageOrder == 0x01) {
                    //代表全部数据已经到达
                    showDataToUi(srcData);
                } else {
                    // For a multi-packet result, the collected payloads are wrapped in a fixed
                    // 4-byte header and a fixed 4-byte trailer so they form one frame. strBuilder
                    // is cleared after parsing, ready for the next result.
                    byte[] header = new byte[4];
                    byte[] trailer = new byte[4];

                    header[0] = (byte) 0xbc;
                    header[1] = 0x01;
                    header[2] = 0x1d;
                    header[3] = 0x04;

                    trailer[0] = (byte) 0xd4;
                    trailer[1] = (byte) 0xc6;
                    trailer[2] = (byte) 0xc8;
                    trailer[3] = (byte) 0xd4;
                    String hexStr = bytesToHexString(srcData);
                    String payloadHex = hexStr.substring(8, hexStr.length() - 8);
                    strBuilder.append(payloadHex);
                    strBuilder.append(bytesToHexString(trailer));
                    // Header hex, collected payloads and trailer hex are turned back into bytes.
                    // Three packets of 12 payload bytes each give 4 + 36 + 4 = 44 bytes.
                    showDataToUi(hexStringToBytes(bytesToHexString(header) + strBuilder.toString()));
                    strBuilder.setLength(0);
                }
            }

        }
    }
    /**
     * 新设备数据解析，并回调测量结果
     * @param srcData 数据
     */
    @Override
    public void showDataToUi(byte[] srcData) {
        // Parses with the N1 utilities and the user values from BleSoApi; a null bean is reported
        // as a failure.
        EvaluationResultBean resultBean = new ScalesUtils(new N1ScalesUtil()).getResultData(BleSoApi.getInstance().getUserAge(),
                BleSoApi.getInstance().getUserHeight(), BleSoApi.getInstance().getUserSex(), srcData);
        if (resultBean != null) {
            Log.d("BleResultsTAG", "showDataToUiFailed");
            measureSuccess(resultBean);
        } else {
            Log.d("BleResultsTAG", "showDataToUiFailed");
            measureFailure("小白解析数据有误");
        }
    }
    /**
     * @Description 连接成功后向蓝牙设备写入用户信息，蓝牙设备测量体重、脂肪、水分等数据
     */
    private void writeValueToMini1Scale(byte[] userInfo) {
        // Carries both the user-info frame and the per-packet replies; any write failure is
        // reported as a failure to write the tester's info.
        BleManager.getInstance().write(
                mBleDevice,
                BLE_MINI_SCALE_SERVICE_UUID,
                BLE_MINI_SCALE_SET_USER_CHARACTERISTIC_UUID,
                userInfo,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int i, int i1, byte[] bytes) {
                        Log.d("BleResultsTAG", "onWriteSuccess");

                    }
                    @Override
                    public void onWriteFailure(BleException e) {
                        Log.d("BleResultsTAG", "onWriteFailure  " + e.getDescription());
                        measureFailure("写入测试者信息失败");
                    }
                });
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        // Null or empty input returns null. Each byte is masked to 0..255 and padded to two
        // lowercase digits, so -1 gives "ff" and 10 gives "0a".
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
    /**
     * 两个字符转一个字节
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty input gives null. An odd trailing character is ignored because the length
        // is halved, so "ABC" gives one byte. Upper-casing lets "0a" and "0A" both give 0x0A.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (HexUtil.charToByte(hexChars[pos]) << 4 | HexUtil.charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    @Override
    public ResultModule connectDeviceByAddress(String address) {
        // SUCCESS only means a connection was started for an address that is a key of deviceMap;
        // it is not the outcome of the connection. An unknown address returns FAIL with a message.
        ResultModule resultModule = new ResultModule();
        resultModule.setResult("SUCCESS");
        resultModule.setResultMsg("");
        if (!deviceMap.containsKey(address)){
            resultModule.setResult("FAIL");
            resultModule.setResultMsg("未能找到有效设备");
        }else{
            connectBle(deviceMap.get(address));
        }
        return resultModule;
    }
}
