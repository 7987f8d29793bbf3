package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

import blenativewrapper.BlePeripheral;
import blenativewrapper.ErrorCode;

/**
 * Common types of the BLE screens: what data arrived, why a link is dropped, and the queue that
 * runs the GATT operations on a peripheral.
 */
public class BaseBleActivity {

    public enum MessageType {
        BPMDataRcv, BPFDataRcv, WMDataRcv, BatteryDataRcv, CTSDataRcv
    }

    public enum DisconnectReason {
        UserRequest, CommunicationError, GattStatusError
    }

    /**
     * Pairs an operation with the characteristic it acts on; only the executor reads the fields.
     */
    public static class BleEvent {

        /**
         * The handler's what is this ordinal, so reordering these changes the codes the handler
         * sees.
         */
        public enum Type {
            SetNotification, SetIndication, WriteCharacteristic, ReadCharacteristic
        }

        private final Type mType;
        private final BluetoothGattCharacteristic mCharacteristic;

        public BleEvent(Type type, BluetoothGattCharacteristic characteristic) {
            mType = type;
            mCharacteristic = characteristic;
        }
    }

    /**
     * Runs the added events in order, one at a time: exec() starts the next one unless one is still
     * running. On completion the handler gets what = the event type's ordinal and
     * obj = {characteristic, Integer gatt status, ErrorCode or null}.
     */
    public static class BleCommunicationExecutor {

        private final BlePeripheral mPeripheral;
        private final Handler mHandler;
        private final Queue<BleEvent> mEvents = new LinkedList<>();
        private boolean mRunning;

        public BleCommunicationExecutor(BlePeripheral peripheral, Handler handler) {
            mPeripheral = peripheral;
            mHandler = handler;
        }

        /**
         * Only queues the event; nothing runs until exec() is called.
         */
        public void add(BleEvent event) {
            mEvents.add(event);
        }

        public void exec() {
            // Starts at most one event per call. After each completion the caller must call exec()
            // again, or the rest of the queue waits.
            if (mRunning || mEvents.isEmpty()) {
                return;
            }
            // The event leaves the queue before it runs, so this class never retries one that
            // fails.
            final BleEvent event = mEvents.poll();
            mRunning = true;
            BlePeripheral.CharacteristicListener listener = new BlePeripheral.CharacteristicListener() {
                @Override
                public void onComplete(String address, BluetoothGattCharacteristic characteristic, int gattStatus, ErrorCode errorCode) {
                    // Cleared before posting, so a handler that calls exec() on this message can
                    // start the next event.
                    mRunning = false;
                    // The gatt status goes into obj boxed as an Integer.
                    mHandler.obtainMessage(event.mType.ordinal(), new Object[]{characteristic, gattStatus, errorCode}).sendToTarget();
                }
            };
            switch (event.mType) {
                case SetNotification:
                // Indications go through the same setNotificationEnabled call as notifications.
                case SetIndication:
                    mPeripheral.setNotificationEnabled(event.mCharacteristic, true, listener);
                    break;
                case ReadCharacteristic:
                    mPeripheral.readCharacteristic(event.mCharacteristic, listener);
                    break;
                case WriteCharacteristic:
                    mPeripheral.writeCharacteristic(event.mCharacteristic, listener);
                    break;
            }
        }
    }
}
