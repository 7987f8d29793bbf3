/*
 * Holds one StreamController for the whole process and the current GalriZo, and routes calls to
 * them. setDevice releases any previous device, attaches the new one to the controller's source
 * and reapplies a stored Handler. start points the display reader at the source's buffer, while
 * startRecording creates a RecordTask that reads the same buffer. setHandler, release,
 * getDeviceInfo, isConnected and isReady all dereference the device field, so setDevice must have
 * run first.
 */
package com.dallatec.stream;

import android.os.Handler;

import com.dallatec.data.listener.SensorListener;
import com.dallatec.stream.buffer.DisplayBufferReader;
import com.dallatec.stream.buffer.RecordCallback;
import com.dallatec.stream.buffer.RecordTask;
import com.dallatec.stream.buffer.listener.AccelListener;
import com.dallatec.stream.buffer.listener.AlarmListener;
import com.dallatec.stream.buffer.listener.TemperatureListener;
import com.dallatec.stream.buffer.listener.EventListener;
import com.dallatec.stream.buffer.listener.HeartRateListener;
import com.dallatec.stream.buffer.listener.PulseListener;
import com.dallatec.stream.buffer.listener.RhythmListener;
import com.dallatec.stream.buffer.listener.SampleListener;
import com.dallatec.stream.buffer.listener.StatusListener;
import com.dallatec.stream.buffer.listener.ValueListener;

import java.io.IOException;

/**
 * Lazily created singleton that ties one GalriZo to the StreamController. getInstance is not
 * synchronized.
 */
public final class EcgManager {
    /**
     * Package-private, so code in this package can read or replace the shared instance.
     */
    static EcgManager instance;
    private GalriZo device;
    /**
     * Kept so that setDevice can hand it to each new device.
     */
    private Handler handler;
    private StreamController controller;
    
    public static EcgManager getInstance() {
        if (EcgManager.instance == null) {
            EcgManager.instance = new EcgManager();
        }
        return EcgManager.instance;
    }
    
    EcgManager() {
        this.controller = new StreamController();
    }
    
    public final StreamController getController() {
        return this.controller;
    }
    
    /**
     * The old device is released before the new one is stored, and a handler set earlier is
     * applied to the new device. Passing null throws at attach, after the old device has already
     * been released.
     */
    public final GalriZo setDevice(final GalriZo device) {
        if (this.device != null) {
            this.device.release();
            this.device = null;
        }
        this.device = device;
        this.device.attach(this.controller.source);
        if (this.handler != null) {
            this.device.setHandler(this.handler);
        }
        return this.device;
    }
    
    /**
     * Stores the handler for later devices and applies it at once, so a device must already be
     * set.
     */
    public final void setHandler(final Handler handler) {
        this.handler = handler;
        this.device.setHandler(handler);
    }
    
    public final GalriZo getDevice() {
        return this.device;
    }
    
    /**
     * Binds the display reader to the source's buffer before starting it; stop only stops the
     * reader and leaves the binding.
     */
    public final void start() {
        final StreamController controller = this.controller;
        controller.displayReader.setSource(controller.source.getBuffer());
        controller.displayReader.start();
    }
    
    public final void stop() {
        this.controller.displayReader.stop();
    }

    /**
     * Detaches the device from the stream; the device stays set, so it can still be closed.
     */
    public final void release() {
        this.device.release();
    }

    /**
     * The id is the serial number the SDK stored (else the device's own), the code the device's
     * type.
     */
    public final DeviceInfo getDeviceInfo() {
        return new DeviceInfo(this.device.getSerialNumber(), this.device.getType());
    }

    /**
     * Immutable pair of device id and type code, built by getDeviceInfo.
     */
    public static final class DeviceInfo {
        private final String deviceId;
        private final int deviceCode;

        DeviceInfo(final String deviceId, final int deviceCode) {
            this.deviceId = deviceId;
            this.deviceCode = deviceCode;
        }

        public String getDeviceId() {
            return this.deviceId;
        }

        public int getDeviceCode() {
            return this.deviceCode;
        }
    }
    
    /**
     * Any running recording is stopped first, so only one RecordTask exists at a time. The new
     * task is wired to the source buffer and the current callback, then started before the source
     * is reset and told to record under id into dir.
     */
    public final void startRecording(final long id, final String dir) throws IllegalArgumentException, IOException {
        final StreamController controller = this.controller;
        controller.getClass().getSimpleName();
        if (controller.recordTask != null) {
            controller.stopRecording();
        }
        controller.recordTask = new RecordTask();
        controller.recordTask.setSource(controller.source.getBuffer());
        controller.recordTask.setListener(controller.recordCallback);
        controller.recordTask.start();
        controller.source.reset();
        controller.source.startRecord(id, dir);
    }
    
    /**
     * Ends the current recording through the controller; an IOException from it passes to the
     * caller.
     */
    public final void flush() throws IOException {
        this.controller.stopRecording();
    }
    
    /**
     * Casts the one listener to each of the twelve listener types, so it must implement all of
     * them or a ClassCastException is thrown; null passes every cast.
     */
    public final void registerListeners(final DisplayBufferReader.DisplayListener displayListener) {
        final StreamController controller = this.controller;
        controller.displayReader.setAccelListener((AccelListener) displayListener);
        controller.displayReader.setValueListener((ValueListener) displayListener);
        controller.displayReader.setSampleListener((SampleListener) displayListener);
        controller.displayReader.setObserver((DisplayBufferReader.Observer) displayListener);
        controller.displayReader.setHeartRateListener((HeartRateListener) displayListener);
        controller.displayReader.setStatusListener((StatusListener) displayListener);
        controller.displayReader.setPulseListener((PulseListener) displayListener);
        controller.displayReader.setRhythmListener((RhythmListener) displayListener);
        controller.displayReader.setAlarmListener((AlarmListener) displayListener);
        controller.displayReader.setDataListener((TemperatureListener) displayListener);
        controller.displayReader.setSensorListener((SensorListener) displayListener);
        controller.displayReader.setEventListener((EventListener) displayListener);
    }
    
    /**
     * Stored for tasks made by later startRecording calls, and also set on a task that already
     * exists.
     */
    public final void setCallback(final RecordCallback callback) {
        final StreamController controller = this.controller;
        controller.recordCallback = callback;
        if (controller.recordTask != null) {
            controller.recordTask.setListener(callback);
        }
    }
    
    public final boolean isConnected() {
        return this.device.isConnected();
    }
    
    public final boolean isReady() {
        return this.device.isReady();
    }
}
