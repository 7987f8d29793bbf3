package com.dallatec.stream;

import android.os.Handler;

import com.dallatec.stream.buffer.EcgListeners;

/**
 * An ECG recorder. It posts its connection messages to the handler (1001 link, 1002 plug,
 * 1003 device info, 1004 SampleConfig) and hands its data to the attached listener, which is the
 * stream's source. The osdk names (getSerialNumber, isOpen, stopStream, startStream, setRawMode,
 * requestEcgMode, isFilterMode) are the device's own calls under other names.
 */
public abstract class GalriZo {
    /**
     * Public and may be null; recorders check it before posting.
     */
    public Handler handler;
    /**
     * Null until attach and again after release; isReady requires it.
     */
    public EcgListeners.DataSourceListener listener;
    /**
     * Set by each recorder: 100 000 Bluetooth, 200 000 headset, 400 000 USB. The same numbers are
     * the device codes the SDK tells the recorders apart by, so getType gives it.
     */
    protected int timeout;
    private String serialNumber;

    public abstract boolean start();

    public abstract boolean stop();

    public abstract boolean isConnected();

    public abstract boolean readFilterState();

    public abstract boolean isFilterEnabled();

    public abstract void close();

    public abstract String getDeviceId();

    public abstract void setFilterEnabled(boolean enable);

    public abstract void initConnectStateCodes();

    public abstract void initAudioStateCodes();

    public abstract void initDeviceInfoCodes();

    /**
     * Not final, unlike attach, so a recorder can override it to pass the handler on.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final void attach(EcgListeners.DataSourceListener source) {
        this.listener = source;
    }

    /**
     * Detaches the source; the handler stays, so the messages of a later close still arrive.
     */
    public final void release() {
        this.listener = null;
    }

    public final boolean isReady() {
        // Both are needed: a connected recorder with no source has nowhere to hand its data.
        return listener != null && isConnected();
    }

    public final int getType() {
        return timeout;
    }

    /**
     * The serial number the SDK stored, else the device's own id.
     */
    public final String getSerialNumber() {
        return serialNumber != null ? serialNumber : getDeviceId();
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final boolean isOpen() {
        return isConnected();
    }

    public final boolean stopStream() {
        return stop();
    }

    public final boolean startStream() {
        return start();
    }

    /**
     * The argument passes through unchanged, so true enables the filter.
     */
    public final void setRawMode(boolean filter) {
        setFilterEnabled(filter);
    }

    public final boolean requestEcgMode() {
        return readFilterState();
    }

    public final boolean isFilterMode() {
        return isFilterEnabled();
    }
}
