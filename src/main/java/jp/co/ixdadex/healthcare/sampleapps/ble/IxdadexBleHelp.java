/*
 * Drives a BLE blood pressure meter for a JS module. ConnectDevice scans for devices offering the
 * Blood Pressure service and connects the first result with pairing options and the PIN. Reaching
 * the Connected state queues GATT notification, indication and read events on an executor. Each
 * finished event returns through a Handler to onBleCommunicationComplete, which runs the next one
 * or disconnects on an error. Measurement notifications are decoded by parseData into JSON and,
 * like scan and connect failures, sent to JS through ReturnResultToJs. One shared instance holds
 * the module context, scanner, target peripheral and a state text, so ConnectDevice must be called
 * before anything else.
 */
package jp.co.ixdadex.healthcare.sampleapps.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import blenativewrapper.BlePeripheral;
import blenativewrapper.BlePeripheralSettings;
import blenativewrapper.BleScanner;
import blenativewrapper.DiscoverPeripheral;
import blenativewrapper.ErrorCode;
import blenativewrapper.GattUUID;
import blenativewrapper.StateInfo;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.AppLog;
import jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.BaseBleActivity;
import jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.R;
import jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.SettingsFragment;

import org.json.JSONObject;

public class  IxdadexBleHelp{

    /**
     * Holds the one instance that GetInstance hands out; every module call and every BLE callback
     * works on its fields.
     */
    static IxdadexBleHelp sInstance;

    /**
     * Permissions checked before each scan; ConnectDevice skips the scan when any of them is
     * denied.
     */
    private static final String[] sRequiredPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Replaced on every ConnectDevice call, after the old scanner is stopped and destroyed.
     */
    private BleScanner mBleScanner;
    /**
     * Context from the latest ConnectDevice call. Every later step reads the Android context and
     * string resources through it, so ConnectDevice must run before any other method.
     */
    private UZModuleContext mUZModuleContext;
    /**
     * Empty until the first ConnectDevice call; after that it is compared against string resources
     * in ConnectDevice and set by onConnect and disconnect.
     */
    private String mConnectText = "";
    /**
     * Peripheral built by the latest onConnect; null until a device has been found, and the
     * disconnect branches and all communication steps use it.
     */
    private BlePeripheral mTargetPeripheral;
    /**
     * Event queue bound to mTargetPeripheral, rebuilt in each onConnect; its results come back
     * through onBleCommunicationComplete.
     */
    private BaseBleActivity.BleCommunicationExecutor mBleCommunicationExecutor;

    /**
     * Set to the Blood Pressure service UUID in ConnectDevice and passed to startScan as the
     * service filter.
     */
    private UUID[] mScanFilteringServiceUuids = null;

    /**
     * True means further scan results are ignored. startScan clears it and the first onScan result
     * sets it again, so at most one peripheral is connected per scan.
     */
    private boolean mStopScan = true;

    //Pin code of blood pressure meter
    private String pinCode = "155972";
    //The PIN code is retrieved and set.
    public String getPinCode() {
        return pinCode;
    }
    /**
     * The new code takes effect at the next onConnect, which copies it into the peripheral's
     * auto-pairing settings.
     */
    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }


    //Initialization of tools
    public static IxdadexBleHelp GetInstance() {
        // Creates the instance on first use and returns the same one on every later call.
        if(sInstance == null)
        {
            sInstance = new IxdadexBleHelp();
        }

        return sInstance;
    }

    //Construction method
    private IxdadexBleHelp() {
    }


    //Returns true when some permissions are still denied
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasDeniedPermissions(String[] permissions) {
        AppLog.dMethodIn();
        boolean isRequest = false;
        // Below API 23 permissions are granted at install time, so nothing counts as denied and
        // the result stays false.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            AppLog.i("Unsupported runtime permissions.");
        } else {
            List<String> requestPermissions = new ArrayList<>();
            for (String permission : permissions) {
                // Each permission is checked against the module's context. Denied ones are only
                // collected, and the method reports whether the list is non-empty without asking
                // the user.
                int permissionCheck = mUZModuleContext.getContext().checkSelfPermission(permission);
                if (PackageManager.PERMISSION_DENIED == permissionCheck) {
                    requestPermissions.add(permission);
                }
            }
            if (!requestPermissions.isEmpty()) {
                AppLog.i("Request permissions.");
                isRequest = true;
            } else {
                AppLog.i("Runtime permissions are permitted.");
            }
        }
        return isRequest;
    }



    //Module entry, wait to connect
    public void ConnectDevice(UZModuleContext moduleContext) {
        // The scan filter is reset to the Blood Pressure service on each call.
        mScanFilteringServiceUuids = new UUID[]{GattUUID.Service.BloodPressureService.getUuid()};
        mUZModuleContext = moduleContext;
        // A fresh scanner is built each time with the new module context; an existing one is
        // stopped and destroyed first, so only one scanner is in use.
        if (mBleScanner == null) {
            mBleScanner = new BleScanner(moduleContext.getContext());
        } else {
            mBleScanner.stopScan();
            mBleScanner.destroy();
            mBleScanner = new BleScanner(moduleContext.getContext());
        }

        // mConnectText acts as the state. An empty value counts as "connect", which scans.
        // "Connecting" and "disconnect" both disconnect the target. While a disconnect is under
        // way (the disconnecting text), no branch matches and the call only replaces the scanner.
        if (mConnectText.equals("")) {
            mConnectText = moduleContext.getContext().getString(R.string.connect);
        }
        if (mConnectText.equals(moduleContext.getContext().getString(R.string.connect))) {
            // If any required permission is denied, the call returns without scanning and without
            // sending any result to JS.
            if (!hasDeniedPermissions(sRequiredPermissions)) {
                startScan();
            }
        } else if (mConnectText.equals(moduleContext.getContext().getString(R.string.connecting))) {
            disconnect(mTargetPeripheral, BaseBleActivity.DisconnectReason.UserRequest);
        } else if (mConnectText.equals(moduleContext.getContext().getString(R.string.disconnect))) {
            disconnect(mTargetPeripheral, BaseBleActivity.DisconnectReason.UserRequest);
        }
    }

    //The callback method that searched for devices and returned results
    private final BleScanner.ScanListener mScanListener = new BleScanner.ScanListener() {
        @Override
        public void onScanStarted() {
        }

        @Override
        public void onScanStartFailure(BleScanner.Reason reason) {
            AppLog.e("Start scan failed. reason:" + reason);
            // A scan that cannot start is reported to JS as a FAIL search result carrying the
            // reason text.
            ReturnResultToJs("MSG_IXDADEX_BLOOD_SEARCH_RESULT","FAIL",reason.toString(),null);
        }

        @Override
        public void onScanStopped(BleScanner.Reason reason) {
            AppLog.i("Scan stopped. reason:" + reason);
        }

        @Override
        public void onScan(DiscoverPeripheral discoverPeripheral) {
            // Only the first result after startScan is connected. mStopScan is set right after, so
            // results that arrive before the scan stops are dropped.
            if (!mStopScan) {
                onConnect(discoverPeripheral);
                mStopScan = true;
            }
            // The scan is stopped on every result, including the ignored ones.
            mBleScanner.stopScan();
        }
    };
    //Disconnect from the device
    protected void disconnect(BlePeripheral blePeripheral, BaseBleActivity.DisconnectReason reason) {
        // blePeripheral must not be null, since its address is read first. Callers pass
        // mTargetPeripheral, which stays null until onConnect has run.
        AppLog.dMethodIn(blePeripheral.getAddress() + " " + reason.name());
        blePeripheral.disconnect(new BlePeripheral.DisconnectionListener() {
            @Override
            public void onComplete(String address, ErrorCode errorCode) {
                // A disconnect error is only logged; the state text is reset to connect either
                // way.
                if (errorCode != null) {
                    AppLog.e(errorCode.name());
                }
                // The link is down: the next ConnectDevice call scans again.
                mConnectText = mUZModuleContext.getContext().getString(R.string.connect);

            }
        });
        // Set after disconnect() is called, so ConnectDevice sees the disconnecting text until the
        // listener resets it to connect.
        mConnectText = mUZModuleContext.getContext().getString(R.string.disconnecting) ;
    }


    //Start Scan
    private void startScan() {
        AppLog.dMethodIn();
        // Cleared before the scan starts so the listener accepts the first result.
        mStopScan = false;
        mBleScanner.startScan(mScanFilteringServiceUuids,0 , mScanListener);

    }


    //Start communication
    private void startCommunication() {
        AppLog.dMethodIn();

        // Relies on mTargetPeripheral and mBleCommunicationExecutor, both assigned in onConnect.
        // Characteristics missing on the device are skipped. The rest are queued in a fixed order:
        // battery and current time notifications, blood pressure and weight measurement
        // indications, then reads of the two feature characteristics.
        BluetoothGattCharacteristic characteristic;
        characteristic = mTargetPeripheral.
                getCharacteristic(GattUUID.Characteristic.BatteryLevelCharacteristic.getUuid());
        if (null != characteristic) {
            AppLog.i("[LOG]Battery Service is discovered");
            mBleCommunicationExecutor.add(
                    new BaseBleActivity.BleEvent(BaseBleActivity.BleEvent.Type.SetNotification, characteristic));
        }
        characteristic = mTargetPeripheral.
                getCharacteristic(GattUUID.Characteristic.CurrentTimeCharacteristic.getUuid());
        if (null != characteristic) {
            AppLog.i("[LOG]Current Time Service is discovered");
            mBleCommunicationExecutor.add(
                    new BaseBleActivity.BleEvent(BaseBleActivity.BleEvent.Type.SetNotification, characteristic));
        }
        characteristic = mTargetPeripheral.
                getCharacteristic(GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid());
        if (null != characteristic) {
            AppLog.i("[LOG]Blood Pressure Service is discovered");
            mBleCommunicationExecutor.add(
                    new BaseBleActivity.BleEvent(BaseBleActivity.BleEvent.Type.SetIndication, characteristic));
        }
        characteristic = mTargetPeripheral.
                getCharacteristic(GattUUID.Characteristic.WeightMeasurementCharacteristic.getUuid());
        if (null != characteristic) {
            AppLog.i("[LOG]Weight Scale Service is discovered");
            mBleCommunicationExecutor.add(
                    new BaseBleActivity.BleEvent(BaseBleActivity.BleEvent.Type.SetIndication, characteristic));
        }

        characteristic = mTargetPeripheral.
                getCharacteristic(GattUUID.Characteristic.BloodPressureFeatureCharacteristic.getUuid());
        if (null != characteristic) {
            mBleCommunicationExecutor.add(
                    new BaseBleActivity.BleEvent(BaseBleActivity.BleEvent.Type.ReadCharacteristic, characteristic));
        }
        characteristic = mTargetPeripheral.
                getCharacteristic(GattUUID.Characteristic.WeightScaleFeatureCharacteristic.getUuid());
        if (null != characteristic) {
            mBleCommunicationExecutor.add(
                    new BaseBleActivity.BleEvent(BaseBleActivity.BleEvent.Type.ReadCharacteristic, characteristic));
        }

        // exec is called once here; onBleCommunicationComplete calls it again after each
        // successful event.
        mBleCommunicationExecutor.exec();
    }

    //Pairing and connecting
    protected void onConnect(DiscoverPeripheral discoverPeripheral) {
        AppLog.dMethodIn(discoverPeripheral.getAddress());
        // A new BlePeripheral is made for each discovered device; the settings bundle below is
        // applied to it before connect() is called.
        final BlePeripheral blePeripheral = new BlePeripheral(mUZModuleContext.getContext(), discoverPeripheral);

        // Keys are the names of BlePeripheralSettings.Key constants. Auto-pairing is always
        // enabled with pinCode, and every other option is read from SettingsFragment preferences.
        Bundle settingsParam = new Bundle();
        settingsParam.putBoolean(BlePeripheralSettings.Key.AssistPairingDialog.name(),
                SettingsFragment.isAssistPairingDialog(mUZModuleContext.getContext()));
        settingsParam.putBoolean(BlePeripheralSettings.Key.UseCreateBond.name(),
                SettingsFragment.isCreateBond(mUZModuleContext.getContext()));
        settingsParam.putBoolean(BlePeripheralSettings.Key.EnableAutoPairing.name(), true);
        settingsParam.putString(BlePeripheralSettings.Key.AutoPairingPinCode.name(), pinCode);
        settingsParam.putBoolean(BlePeripheralSettings.Key.EnableConnectRetry.name(),
                SettingsFragment.isEnableConnectRetry(mUZModuleContext.getContext()));
        settingsParam.putInt(BlePeripheralSettings.Key.ConnectRetryCount.name(),
                SettingsFragment.getConnectRetryCount(mUZModuleContext.getContext()));
        settingsParam.putLong(BlePeripheralSettings.Key.DiscoverServiceDelayTime.name(),
                SettingsFragment.getDiscoverServiceDelayTime(mUZModuleContext.getContext()));
        settingsParam.putBoolean(BlePeripheralSettings.Key.StableConnection.name(),
                SettingsFragment.isStableConnection(mUZModuleContext.getContext()));
        settingsParam.putLong(BlePeripheralSettings.Key.StableConnectionWaitTime.name(),
                SettingsFragment.getStableConnectionWaitTime(mUZModuleContext.getContext()));
        settingsParam.putBoolean(BlePeripheralSettings.Key.UseRemoveBond.name(),
                SettingsFragment.isRemoveBond(mUZModuleContext.getContext()));
        settingsParam.putBoolean(BlePeripheralSettings.Key.UseRefreshGatt.name(),
                SettingsFragment.isRefreshGatt(mUZModuleContext.getContext()));
        blePeripheral.getSettings().setParameter(settingsParam);
        AppLog.d("PinCode:" + pinCode);
        blePeripheral.connect(
                new BlePeripheral.ActionReceiver() {
                    @Override
                    public void didDisconnection(String address) {
                        AppLog.i(address + "didDisconnection");
                    }

                    @Override
                    public void onCharacteristicChanged(String address
                            , BluetoothGattCharacteristic characteristic) {
                        AppLog.i(address + " onCharacteristicChanged:" + characteristic.getUuid().toString());

                        // Routes by characteristic UUID. parseData decodes only the blood pressure
                        // measurement mode among these four; the other modes only log their name.
                        if ((GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid())
                                .equals(characteristic.getUuid())) {
                            parseData(BaseBleActivity.MessageType.BPMDataRcv, characteristic.getValue());
                        } else if ((GattUUID.Characteristic.WeightMeasurementCharacteristic.getUuid())
                                .equals(characteristic.getUuid())) {
                            parseData(BaseBleActivity.MessageType.WMDataRcv, characteristic.getValue());
                        } else if ((GattUUID.Characteristic.BatteryLevelCharacteristic.getUuid()).equals(characteristic.getUuid())) {
                            parseData(BaseBleActivity.MessageType.BatteryDataRcv, characteristic.getValue());
                        } else if ((GattUUID.Characteristic.CurrentTimeCharacteristic.getUuid()).equals(characteristic.getUuid())) {
                            parseData(BaseBleActivity.MessageType.CTSDataRcv, characteristic.getValue());
                        }
                    }
                },
                new BlePeripheral.ConnectionListener() {
                    @Override
                    public void onComplete(String address, ErrorCode errorCode) {
                        // Success is only logged here; communication starts from the state monitor
                        // once the state becomes Connected.
                        if (null == errorCode) {
                            AppLog.i(address + " ConnectionCompleted");
                        } else {
                            AppLog.i(address + " ConnectionFailed:" + errorCode);
                            // A failed connection is reported to JS as a FAIL connect result
                            // carrying the error code, then removeBound is called on the
                            // peripheral.
                            ReturnResultToJs("MSG_IXDADEX_BLOOD_CONNECT_RESULT","FAIL",""+errorCode,null);
                            blePeripheral.removeBound();
                            AppLog.d("onConnectionStateChanged>>removeBound");
                        }
                    }
                },
                new StateInfo.StateMonitor() {
                    @Override
                    public void onConnectionStateChanged(StateInfo.ConnectionState connectionState) {
                        // Each transition to Connected queues and starts the GATT event sequence.
                        if (connectionState.equals(StateInfo.ConnectionState.Connected)) {
                            startCommunication();
                        }
                        AppLog.i(connectionState.name());
                    }

                    @Override
                    public void onGattConnectionStateChanged(StateInfo.GattConnectionState gattConnectionState) {

                    }

                    @Override
                    public void onDetailedStateChanged(StateInfo.DetailedState detailedState) {

                    }

                    @Override
                    public void onBondStateChanged(StateInfo.BondState bondState) {
                    }

                    @Override
                    public void onAclConnectionStateChanged(
                            StateInfo.AclConnectionState aclConnectionState) {
                    }
                }
        );

        // Stored only after connect() returns. The executor is bound to this peripheral, and its
        // Handler forwards each finished event to onBleCommunicationComplete.
        mTargetPeripheral = blePeripheral;
        // The no-argument Handler uses the looper of the calling thread, so onConnect must run on
        // a thread that has a Looper.
        mBleCommunicationExecutor = new BaseBleActivity.BleCommunicationExecutor(mTargetPeripheral, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onBleCommunicationComplete(msg);
            }
        });

        // Resetting to the connect text means the next ConnectDevice call scans again instead of
        // disconnecting.
        mConnectText = mUZModuleContext.getContext().getString(R.string.connect);
    }

    //After communication, events are processed
    private void onBleCommunicationComplete(Message msg) {

        // msg.what carries the ordinal of the event type, and msg.obj an array of characteristic,
        // GATT status and error code in that order. Any other shape throws here.
        BaseBleActivity.BleEvent.Type eventType = BaseBleActivity.BleEvent.Type.values()[msg.what];
        Object[] objArray = (Object[]) msg.obj;

        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) objArray[0];
        int gattStatus = (int) objArray[1];
        ErrorCode errorCode = (ErrorCode) objArray[2];

        // A library error ends the session with CommunicationError instead of running the next
        // event.
        if (null != errorCode) {
            AppLog.e("ble event error. " + errorCode.name());
            disconnect(mTargetPeripheral, BaseBleActivity.DisconnectReason.CommunicationError);

        } else {
            AppLog.d(eventType.name());
            // Each successful event calls exec() again to run the next step; a GATT status other
            // than success disconnects with GattStatusError.
            switch (eventType) {
                case SetNotification:
                    if (BluetoothGatt.GATT_SUCCESS != gattStatus) {
                        AppLog.e("Invalid gatt status. status:" + gattStatus);
                        disconnect(mTargetPeripheral, BaseBleActivity.DisconnectReason.GattStatusError);
                    } else {
                        mBleCommunicationExecutor.exec();
                    }
                    break;
                case SetIndication:
                    if (BluetoothGatt.GATT_SUCCESS != gattStatus) {
                        AppLog.e("Invalid gatt status. status:" + gattStatus);
                        disconnect(mTargetPeripheral, BaseBleActivity.DisconnectReason.GattStatusError);
                    } else {
                        mBleCommunicationExecutor.exec();

                        // When the peripheral is already bonded, startIndicationWaitTimer is
                        // called after the next event has been started.
                        if (mTargetPeripheral.getStateInfo().isBonded()) {
                            startIndicationWaitTimer();
                        }
                    }
                    break;
                case ReadCharacteristic:
                        if(BluetoothGatt.GATT_SUCCESS != gattStatus) {
                            AppLog.e("Invalid gatt status. status:" + gattStatus);
                            disconnect(mTargetPeripheral, BaseBleActivity.DisconnectReason.GattStatusError);
                        } else {
                            if ((GattUUID.Characteristic.BloodPressureFeatureCharacteristic.getUuid())
                                            .equals(characteristic.getUuid())) {
                            }
                            if ((GattUUID.Characteristic.WeightScaleFeatureCharacteristic.getUuid()
                                    ).equals(characteristic.getUuid())) {
                            }
                            mBleCommunicationExecutor.exec();
                        }
                        break;
                case WriteCharacteristic:
                    // For the current time characteristic, statuses 0x80 and 0x85 are logged as
                    // rejected writes and the sequence still continues. Any other status except
                    // success disconnects.
                    if (GattUUID.Characteristic.CurrentTimeCharacteristic.getUuid().equals(characteristic.getUuid())) {
                        if (BluetoothGatt.GATT_SUCCESS == gattStatus) {
                            mBleCommunicationExecutor.exec();
                        } else if (0x80 == gattStatus) {
                            AppLog.i("Write Request Rejected. (0x80)");
                            mBleCommunicationExecutor.exec();
                        } else if (0x85 == gattStatus) {
                            AppLog.w("Write Request Rejected. (0x85)");
                            mBleCommunicationExecutor.exec();
                        } else {
                            AppLog.e("Invalid gatt status. status:" + gattStatus);
                            disconnect(mTargetPeripheral, BaseBleActivity.DisconnectReason.GattStatusError);
                        }
                    } else {
                        if (BluetoothGatt.GATT_SUCCESS != gattStatus) {
                            AppLog.e("Invalid gatt status. status:" + gattStatus);
                            disconnect(mTargetPeripheral, BaseBleActivity.DisconnectReason.GattStatusError);
                        } else {
                            mBleCommunicationExecutor.exec();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void startIndicationWaitTimer() {
        AppLog.dMethodIn();
    }

    /**
     * Adds key and value only when jsonObject is not null; an exception from put is caught and the
     * key is left out.
     */
    private void PutDataToJsonObject(JSONObject jsonObject,String key,Object msg){
        if(jsonObject != null){
            try {
                jsonObject.put(key, msg);
            }catch (Exception ex)
            {
            }

        }
    }


    //Data from the receiving device is parsed
    protected void parseData(BaseBleActivity.MessageType mode, byte[] byteData) {

        // Two-byte scratch buffer reused for every 16-bit field below.
        byte[] byteDataTmp = new byte[2];
        AppLog.d(mode.name());

    // Receive BloodPressureMeasurementCharacteristic
        switch (mode) {
            case BPMDataRcv:
                JSONObject jsonObject = new JSONObject();
                int idx = 0;
                byte flagValue = 0;
                boolean isUnitkPa = false;
                boolean isTimestamp = false;
                boolean isPulseRate = false;
                boolean isUserID = false;
                boolean isMeasurementStatus = false;
                short systolicValue = 0;
                short diastolicValue = 0;
                short meanApValue = 0;
                byte btUserID = 0;
                short btMeasurementStatus = 0;
                String unit = "";

                // A null or empty payload is logged and dropped; nothing is sent to JS.
                if (byteData == null || byteData.length < 1) {
                    AppLog.e("Invalid data length.");
                    break;
                }
                // Flag byte bits: 0x01 unit is kPa, 0x02 timestamp present, 0x04 pulse rate
                // present, 0x08 user ID present, 0x10 measurement status present.
                flagValue = byteData[idx];
                idx += 1;

                if ((flagValue & 0x01) > 0) {
                    isUnitkPa = true;
                }

                if ((flagValue & 0x02) > 0) {
                    isTimestamp = true;
                }
                if ((flagValue & 0x04) > 0) {
                    isPulseRate = true;
                }
                if ((flagValue & 0x08) > 0) {
                    isUserID = true;
                }
                if ((flagValue & 0x10) > 0) {
                    isMeasurementStatus = true;
                }


                // Length check before any read: 1 flag byte and 6 bytes for the three pressures,
                // plus 7, 2, 1 and 2 for each optional field. Example: flags 0x06 need 1 + 6 + 7 +
                // 2 = 16 bytes, and a shorter payload is dropped.
                int requiredLength = 1 + 6
                        + (isTimestamp ? 7 : 0)
                        + (isPulseRate ? 2 : 0)
                        + (isUserID ? 1 : 0)
                        + (isMeasurementStatus ? 2 : 0);
                if (byteData.length < requiredLength) {
                    AppLog.e("Invalid data length. length:" + byteData.length + " required:" + requiredLength);
                    break;
                }

                if (isUnitkPa) {
                    unit = "kPa";
                } else {
                    unit = "mmHg";
                }

                //Systolic Blood Pressure Value
                System.arraycopy(byteData, idx, byteDataTmp, 0, 2);
                idx += 2;
                // Fields are little-endian signed shorts, so bytes 0x78, 0x00 become 120.
                // Systolic, diastolic and mean pressure sit at offsets 1, 3 and 5.
                ByteBuffer buffer1 = ByteBuffer.wrap(byteDataTmp);
                buffer1.order(ByteOrder.LITTLE_ENDIAN);
                systolicValue = buffer1.getShort();
                //Diastolic Blood Pressure Value
                System.arraycopy(byteData, idx, byteDataTmp, 0, 2);
                idx += 2;
                buffer1 = ByteBuffer.wrap(byteDataTmp);
                buffer1.order(ByteOrder.LITTLE_ENDIAN);
                diastolicValue = buffer1.getShort();
                //Mean Arterial Pressure Value
                System.arraycopy(byteData, idx, byteDataTmp, 0, 2);
                idx += 2;
                buffer1 = ByteBuffer.wrap(byteDataTmp);
                buffer1.order(ByteOrder.LITTLE_ENDIAN);
                meanApValue = buffer1.getShort();
                AppLog.bleInfo("systolicValue:" + systolicValue + " " + unit);
                AppLog.bleInfo("diastolicValue:" + diastolicValue + " " + unit);
                AppLog.bleInfo("meanApValue:" + meanApValue + " " + unit);

                //Send data to js
                PutDataToJsonObject(jsonObject, "systolicVal", systolicValue);
                PutDataToJsonObject(jsonObject, "diastolicVal", diastolicValue);
                PutDataToJsonObject(jsonObject, "meanApVal", meanApValue);
                // --------------------------------------
                String strTimestamp = "----";
                // These placeholders stay in the JSON when the timestamp is absent.
                String strDate = "--";
                String strTime = "--";
                if (isTimestamp) {
                    int year = 0;
                    int month = 0;
                    int day = 0;
                    int hour = 0;
                    int min = 0;
                    int sec = 0;

                    System.arraycopy(byteData, idx, byteDataTmp, 0, 2);
                    idx += 2;
                    buffer1 = ByteBuffer.wrap(byteDataTmp);
                    buffer1.order(ByteOrder.LITTLE_ENDIAN);
                    // Timestamp layout: a 2-byte little-endian year, then one byte each for month,
                    // day, hour, minute and second, so idx advances 7 in total.
                    year = buffer1.getShort();
                    month = byteData[idx];
                    idx += 1;
                    day = byteData[idx];
                    idx += 1;
                    hour = byteData[idx];
                    idx += 1;
                    min = byteData[idx];
                    idx += 1;
                    sec = byteData[idx];
                    idx += 1;
                    // Zero-padded yyyy-MM-dd and HH:mm:ss with a US locale, so the digits do not
                    // depend on the device locale.
                    strDate = String.format(Locale.US, "%1$04d-%2$02d-%3$02d", year, month, day);
                    strTime = String.format(Locale.US, "%1$02d:%2$02d:%3$02d", hour, min, sec);
                    strTimestamp = strDate + " " + strTime;
                    AppLog.bleInfo("Timestamp Data:" + strTimestamp);
                }
                //Send Time to js
                PutDataToJsonObject(jsonObject, "timestamp", strTimestamp);
                //------------------------------------------------------------
                String strPulse = "----";
                // Pulse rate is sent as text, either the decoded short or the placeholder.
                if (isPulseRate) {
                    System.arraycopy(byteData, idx, byteDataTmp, 0, 2);
                    idx += 2;
                    buffer1 = ByteBuffer.wrap(byteDataTmp);
                    buffer1.order(ByteOrder.LITTLE_ENDIAN);
                    strPulse = Short.toString(buffer1.getShort());
                    AppLog.bleInfo("PulseRate Data:" + strPulse);
                }
                //Send pulse rate to js
                PutDataToJsonObject(jsonObject, "pulseRate", strPulse);
                //----------------------------------------
                String strUserID = "----";
                if (isUserID) {
                    btUserID = byteData[idx];
                    idx += 1;
                    strUserID = String.valueOf(btUserID);
                    AppLog.bleInfo("UserID Data:" + strUserID);
                }
                // When the API instance exists, its user name replaces the device's user ID in the
                // JSON under the key usernName.
                if(BleIxdadexBloodApi.bleIxdadexBloodApi != null){
                    strUserID= BleIxdadexBloodApi.bleIxdadexBloodApi.getUserName();
                }
                //send name to js
                PutDataToJsonObject(jsonObject, "usernName", strUserID);
                //-----------------------------------------------
                String strMeasurementStatus = "----";
                if (isMeasurementStatus) {
                    System.arraycopy(byteData, idx, byteDataTmp, 0, 2);
                    idx += 2;
                    buffer1 = ByteBuffer.wrap(byteDataTmp);
                    buffer1.order(ByteOrder.LITTLE_ENDIAN);
                    btMeasurementStatus = buffer1.getShort();
                    // Status is shown as four hex digits, so 0x0021 becomes 0021.
                    strMeasurementStatus = String.format(Locale.US, "%1$04x", btMeasurementStatus);
                    AppLog.bleInfo("MeasurementStatus Data:" + strMeasurementStatus);
                }
                AppLog.d("Add history");
                String history = strTimestamp + "," + systolicValue + "," + diastolicValue + "," + meanApValue + ","
                        + strPulse + ","
                        + String.format(Locale.US, "%1$02x", flagValue) + ","
                        + strMeasurementStatus;

                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Logs date, time and the three pressures, followed by the phone's current time.
                String str = "## For aggregation ## ";
                str = str + strDate + "," + strTime;
                str = str + "," + systolicValue + "," + diastolicValue + "," + meanApValue;
                AppLog.i(str + "," + sdf.format(c.getTime()));

                // Delivery runs on a new thread, so this characteristic callback returns without
                // waiting for the JS side. The thread sends this reading's own jsonObject, which a
                // later reading cannot overwrite.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //send data to js
                        ReturnResultToJs("MSG_IXDADEX_BLOOD_TEST_RESULT","SUCCESS","",jsonObject);
                    }
                }).start();
                break;

            case BPFDataRcv:
                short btFeature = 0;
                String strFeature = "";

                // A feature payload needs at least 2 bytes. It is decoded as a little-endian
                // short, logged as four hex digits and not sent to JS.
                if (byteData == null || byteData.length < 2) {
                    AppLog.e("Invalid data length.");
                    break;
                }
                System.arraycopy(byteData, 0, byteDataTmp, 0, 2);
                ByteBuffer buffer = ByteBuffer.wrap(byteDataTmp);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                btFeature = buffer.getShort();
                strFeature = String.format(Locale.US, "%1$04x", btFeature);

                AppLog.bleInfo("Blood Pressure Feature Data:" + strFeature);
                break;
        }
    }

    //send data to js
    private void ReturnResultToJs(String msgType,String result,String resultMsg,JSONObject msgBody)
    {
        try{
            // Builds an envelope with msgType, result and resultMsg, and adds msgBody only when a
            // body is given.
            JSONObject jso = new JSONObject();
            jso.put("msgType",msgType);
            jso.put("result",result);
            jso.put("resultMsg",resultMsg);
            if(msgBody != null){
                jso.put("msgBody",msgBody);
            }

            // Delivery goes through the static BleIxdadexBloodApi instance; when it is null the
            // message is only logged and not delivered.
            if(BleIxdadexBloodApi.bleIxdadexBloodApi != null)
            {
                AppLog.i("返回数据到JS");
                BleIxdadexBloodApi.bleIxdadexBloodApi.ResponseData(jso);
            }
            else
            {
                AppLog.e("BleIxdadexBloodApi.bleIxdadexBloodApi is null");
            }
        }catch (Exception ex){
            // Any exception while building or delivering the message is logged and never reaches
            // the caller.
            AppLog.e(ex.toString());
        }

    }
}
