/*
 * Drives the headset connection over an audio line. The constructor wires the AudioIo controller's
 * line listener and streams, plus a FrameParser that decodes with HeadsetFrameDecoder and reports
 * to AudioDataCallback. start() launches the AudioReadTask thread, and connectDevice() puts the
 * state machine in state 1. The line listener moves it to state 2 and sends the first start bytes.
 * The read thread then calls checkConnectTimeout on each pass, and AudioDataCallback calls
 * onConnected when the device answers. Writes are queued to AudioWriteHandler.
 */
package com.c.a.audio;

import android.os.Handler;

import com.galrizo.transport.audio.AudioIo;
import com.headset.sdk.device.AudioSettings;
import com.headset.sdk.frame.FrameCallback;
import com.headset.sdk.frame.FrameParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 音频服务核心类，管理耳麦设备的连接和数据交互。
 *
 * 负责底层音频读写、帧解析、协议状态机管理以及超时控制。
 * 通过状态机逐步向设备发送启动步骤，并监听回复以判断是否连接成功。
 */
public final class AudioService {

    Thread readThread;
    private AudioCallback callback;
    StreamListener streamListener;
    /**
     * Written by setCommandListener and read by AudioDataCallback, both under lock.
     */
    CommandListener commandListener;
    /**
     * State machine: 0 idle, 1 waiting for an active line after connectDevice, 2 to 6 sending
     * start steps, 7 connected.
     */
    int state = 0;
    private int connectMode = 0;
    long stateStartTime = 0l;
    private HeadsetFrameDecoder decoder;
    int readIndex = 0;
    private int pendingStep = 0;
    long bytesReceived = 0l;
    private long connectStartTime = 0l;
    boolean running = false;
    /**
     * Guards commandListener only, separately from this service's own monitor.
     */
    Object lock = new Object();
    AudioIo.LineListener lineListener = new AudioStateListener(this);
    long readIntervalMs = 50l;
    Runnable readTask = new AudioReadTask(this);
    long lastCheckTime = 0l;
    FrameCallback dataCallback = new AudioDataCallback(this);
    Handler writeHandler = new AudioWriteHandler(this);
    /**
     * When true, START_SECONDARY is sent and any decoded frame during the start steps connects;
     * when false, START_PRIMARY is sent and only a command reply connects.
     */
    boolean useSecondaryStart = false;
    /**
     * Index of the level pair used at state 2. findStepIndex sets it, and it is left unchanged
     * when connectDevice gets null.
     */
    int startPoint = 0;
    boolean keepAliveEnabled = false;
    long lastKeepAliveTime = 0l;
    int[] stepValues = {65535, 65535, 65535};
    static final boolean[] stepPattern;
    AudioIo deviceController;
    InputStream inputStream;
    OutputStream outputStream;
    FrameParser frameParser;

    static {
        // Four (outputHigh, inputHigh) pairs in order: index 0 is (true, true), 1 is (true,
        // false), 2 is (false, true) and 3 is (false, false).
        stepPattern = new boolean[]{true, true, true, false, false, true, false, false};
    }

    /**
     * 注册音频服务状态回调监听器。
     */
    public final void setCallback(AudioCallback callback) {
        this.callback = callback;
    }

    /**
     * 音频服务构造函数，初始化内部组件和流。
     */
    AudioService() {
        this.decoder = new HeadsetFrameDecoder();
        this.deviceController = new AudioIo();
        this.deviceController.setLineListener(lineListener);
        this.inputStream = this.deviceController.getInputStream();
        this.outputStream = this.deviceController.getOutputStream();
        this.frameParser = new FrameParser(this.decoder);
        this.frameParser.setCallback(this.dataCallback);
        this.state = 0;
    }

    /**
     * 启动音频读取线程，开始监听设备数据。
     * 同步方法，保证只启动一次。
     */
    public final synchronized void start() {
        // Calls made while already running are ignored, so the controller and the thread start
        // once per start/stop cycle.
        if (!this.running) {
            this.running = true;
            this.state = 0;
            this.deviceController.start();
            // The thread is created fresh on every start, so start after stop does not reuse a
            // finished thread; one left from before that start sees it is replaced and ends.
            this.readThread = new Thread(this.readTask, "YK-AudioService-readBytes");
            this.readThread.start();
        }
    }

    /**
     * 连接指定的音频设备，并开始发送启动协议。
     * @param audioDevice 音频设备配置，如果为null则按默认流程逐步尝试
     */
    public final synchronized void connectDevice(AudioSettings audioDevice) {
        // With settings (mode 1), the matching level pair is where the steps start, and the
        // timeout comes 3 s after state 2. With null (mode 0), the steps cycle through the level
        // pairs before timing out.
        if (audioDevice != null) {
            this.connectMode = 1;
            this.state = 1;
            new StringBuilder("connectAudioDevice--------------audioDevice:").append(audioDevice.toString());
            this.deviceController.setConfig(audioDevice);
            findStepIndex(audioDevice.outputHigh, audioDevice.inputHigh);
            this.state = 1;
        } else {
            this.connectMode = 0;
            this.state = 1;
        }
        this.connectStartTime = System.currentTimeMillis();
        new StringBuilder("connectAudioDevice connectStartTime=").append(this.connectStartTime);
    }

    /**
     * 停止音频服务，关闭底层设备连接。
     */
    public final synchronized void stop() {
        if (this.running) {
            this.running = false;
            this.deviceController.stop();
            // A connected service reports onConnectFailed; that method's nested stop() finds
            // running already false and does nothing.
            if (isConnected()) {
                onConnectFailed();
            }
        }
    }

    /**
     * 查询当前是否处于已连接状态。
     */
    final synchronized boolean isConnected() {
        return this.state == 7;
    }

    /**
     * 查询当前是否处于连接过程中（已启动但未完成）。
     */
    final synchronized boolean isConnecting() {
        // State 1, waiting for the line, counts as neither connecting nor connected.
        return this.state > 1 && this.state < 7;
    }

    /**
     * 注册命令监听器，用于接收设备回复的命令结果。
     */
    public final void setCommandListener(CommandListener listener) {
        synchronized (this.lock) {
            this.commandListener = listener;
        }
    }

    /**
     * 注册流数据监听器，用于接收设备上报的各类数据。
     */
    public final void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    /**
     * 已连接状态下断开时的处理，停止服务并通知回调。
     */
    final synchronized void onConnectFailed() {
        // State is reset before stop(), so stop()'s isConnected check is false and the failure is
        // reported only once.
        this.state = 0;
        stop();
        if (this.callback != null) {
            this.callback.onConnectFailed();
        }
    }

    /**
     * 连接超时时的处理，停止服务并通知回调。
     */
    final synchronized void onConnectTimeout() {
        this.state = 0;
        stop();
        if (this.callback != null) {
            this.callback.onConnectTimeout();
        }
    }

    /**
     * 检查连接状态，若超时则调用超时处理或进入下一步，否则重发当前步骤。
     */
    final synchronized void checkConnectTimeout() {
        if (this.state > 1 && !isConnected()) {
            // Each step gets 3 s from stateStartTime. In mode 0, states 2 through 6 each last 3 s,
            // so a device that never answers times out about 15 s after the line became active.
            if (System.currentTimeMillis() - this.stateStartTime >= 3000l) {
                switch (this.connectMode) {
                    case 0:
                        // advanceState applies no levels for state 6, so that step resends the
                        // start bytes with the levels state 5 set and then gives up.
                        if (this.state == 6) {
                            onConnectTimeout();
                            break;
                        }
                        if (this.state > 1 && this.state < 6) {
                            new StringBuilder("checkConnectingState----state=").append(this.state);
                            int next = this.state + 1;
                            this.state = next;
                            advanceState(next, getStartBytes());
                            this.stateStartTime = System.currentTimeMillis();
                        }
                        break;
                    case 1:
                        onConnectTimeout();
                        break;
                }
            } else {
                if (isConnecting()) {
                    // Within the 3 s, the current step's start bytes and levels are sent again on
                    // every read-loop pass.
                    advanceState(this.state, getStartBytes());
                }
            }
        }
    }

    // 写入数据的消息类型
    static final int MSG_SEND_DATA = 0;

    /**
     * 向设备发送字节序列（实际写入由 Handler 异步处理）。
     */
    public final void sendBytes(byte[] data) throws IOException {
        // Returns once the message is queued. The write runs later on the Looper of the thread
        // that constructed this service, where AudioWriteHandler was created.
        this.writeHandler.obtainMessage(MSG_SEND_DATA, data).sendToTarget();
    }

    /**
     * 连接成功后，构建设备状态信息并通知回调。
     */
    final synchronized void onConnected() {
        this.state = 7;
        com.galrizo.transport.audio.AudioConfig cfg = this.deviceController.getConfig();
        AudioSettings settings = AudioSettings.getDefault();
        settings.copyFrom(cfg);
        new StringBuilder("connected----deviceinfo:").append(settings.toString());
        if (this.callback != null) {
            this.callback.onConnected(settings);
        }
    }

    /**
     * 设置是否使用副启动序列。
     */
    public final void setUseSecondaryStart(boolean isFast) {
        this.useSecondaryStart = isFast;
        getClass().getSimpleName();
    }

    /**
     * 获取发送给设备的初始启动字节序列，根据 useSecondaryStart 选择不同的序列。
     */
    final byte[] getStartBytes() {
        byte[] initBytes;
        if (this.useSecondaryStart) {
            getClass().getSimpleName();
            initBytes = AudioCommands.START_SECONDARY;
        } else {
            getClass().getSimpleName();
            initBytes = AudioCommands.START_PRIMARY;
        }

        return initBytes;
    }

    /**
     * 根据输出/输入电平配置找到起始步骤的位置。
     */
    private void findStepIndex(boolean outputHigh, boolean inputHigh) {
        // Picks the pair equal to the given levels. Every combination of two booleans appears
        // once, so startPoint is always set here.
        for (int i = 0; i < 4; i++) {
            if (stepPattern[i * 2] == outputHigh && stepPattern[i * 2 + 1] == inputHigh) {
                startPoint = i;
                return;
            }
        }
    }

    /**
     * 推进状态机到新状态，并可选发送数据。
     * 在 2~5 状态时根据预定义的 stepPattern 设置设备的输出/输入电平。
     */
    synchronized void advanceState(int newState, byte[] data) {
        this.state = newState;
        if (newState >= 2 && newState <= 5) {
            // Example: with startPoint 2, state 2 uses index 2 (false, true) and state 3 uses
            // index 3 (false, false). State 4 wraps to index 0 (true, true) and state 5 to index 1
            // (true, false).
            int index = (newState - 2 + startPoint) % 4;
            deviceController.applyModes(AudioService.stepPattern[index * 2], AudioService.stepPattern[index * 2 + 1]);
            new StringBuilder("getStep----newstate=").append(newState)
                    .append(",startPoint=").append(startPoint)
                    .append(",index=").append(index);
            new StringBuilder("getStep----output_high:").append(AudioService.stepPattern[index * 2])
                    .append(",input_high:").append(AudioService.stepPattern[index * 2 + 1]);
        }

        // A send failure is printed and dropped; the new state stays.
        if (data != null) {
            try {
                sendBytes(data);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
