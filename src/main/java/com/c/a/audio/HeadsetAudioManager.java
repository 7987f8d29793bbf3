/*
 * Singleton that ties headset detection to the audio link and runs query commands over it. Through
 * HeadsetStateListener, the HeadsetMonitor calls startAudio when a headset with a microphone is
 * plugged in, and stops the AudioService otherwise. The service reports status to
 * AudioStatusCallback and stream values to SerialStreamListener. tryCommand serializes commands on
 * lock and waits for the reply through a command listener. fetchAll builds on it to read the model
 * and four serial bytes, spinning until other threads fill in result.deviceType and serialBytes.
 */
package com.c.a.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.headset.sdk.BuildInfo;
import com.headset.sdk.device.AudioRuntime;
import com.headset.sdk.device.AudioSettings;

import java.io.Closeable;

/**
 * 音频设备管理核心类，实现 {@link AudioCommands} 和 {@link Closeable} 接口。
 *
 * <p>该单例类负责管理与音频设备的连接、命令交互以及耳麦状态监听。
 * 它集成了耳机插拔监控、设备服务生命周期管理、音量调节等功能，
 * 并对外提供 API 来发送命令、获取设备状态和信息。</p>
 *
 * <h3>主要功能：</h3>
 * <ul>
 *   <li>通过 {@link HeadsetMonitor} 监听耳机插拔事件，自动启停音频服务{@link #startAudio()}</li>
 *   <li>将设备命令封装为同步 API，支持超时与重试</li>
 *   <li>解析设备返回的序列号、状态信息并缓存结果到 {@link AudioResult}</li>
 *   <li>通过 {@link #setFastStart(int, String)} 设定快速启动参数</li>
 *   <li>根据配置调节系统媒体音量{@code startAudio()}</li>
 * </ul>
 *
 * <p><strong>线程安全：</strong>使用锁保护命令执行过程，保证同一时刻只有一条命令在等待响应。</p>
 *
 * <p><strong>注意：</strong>使用完毕需调用 {@link #close()} 释放底层服务和监听。</p>
 */
public final class HeadsetAudioManager implements AudioCommands, Closeable {

    private static HeadsetAudioManager instance;
    Context context;
    private AudioManager audioManager;
    /**
     * Holds the model type and serial parts. fetchAll resets it, and setFastStart and startAudio
     * check its validity to choose the start sequence.
     */
    AudioResult result;
    boolean enabled;
    private AudioSettings audioSettings;
    private Object lock;
    private HeadsetMonitor headsetMonitor;
    private final HeadsetMonitor.HeadsetStateCallback headsetCallback;
    AudioService audioService;
    long lastStartTime;
    Handler volumeHandler;
    private final AudioCallback statusListener;
    private int timeoutMs;
    int retryCount;
    /**
     * Four serial bytes, where -1 means not yet received; fetchAll resets them and waits for them
     * to change.
     */
    byte[] serialBytes;
    Object syncLock;
    int step;
    /**
     * How long fetchAll and checkSerialByte wait after a successful command for the reported
     * values to arrive.
     */
    final long delayMs;
    AudioListener audioListener;
    StreamListener serialCallback;
    Handler handler;
    String serialNumber;
    boolean busy;

    /**
     * 获取单例实例。
     *
     * @param context 应用上下文，用于获取系统服务和注册广播接收器
     * @return {@code HeadsetAudioManager} 单例
     */
    public static HeadsetAudioManager getInstance(Context context) {
        new StringBuilder("getInstence  Version:").append(BuildInfo.getVersion()).append(",lastEdit:").append(BuildInfo.getLastEdit());
        if (instance == null) {
            instance = new HeadsetAudioManager(context);
        }
        // start() does nothing while the monitor is registered, so this only resumes monitoring
        // after close().
        instance.headsetMonitor.start();  // close() 停止了监听，再次取用时恢复
        return instance;
    }

    /**
     * 私有构造函数，初始化内部组件。
     *
     * @param context 应用上下文，用于初始化耳机插拔监控等组件
     */
    private HeadsetAudioManager(Context context) {
        this.enabled = true;
        this.audioSettings = null;
        this.lock = new Object();

        this.lastStartTime = 0l;
        this.volumeHandler = new VolumeHandler(this);
        this.statusListener = new AudioStatusCallback(this);
        // Each command waits at most 1200 ms for its reply.
        this.timeoutMs = 1200;
        // Attempts per query step in fetchAll and checkSerialByte.
        this.retryCount = 3;
        this.serialBytes = new byte[]{-1, -1, -1, -1};
        this.syncLock = new Object();
        this.step = 0;

        this.delayMs = 200l;
        this.serialCallback = new SerialStreamListener(this);
        this.serialNumber = "";
        this.busy = false;

        this.headsetCallback = new HeadsetStateListener(this);
        this.context = context;
        this.result = new AudioResult();

        AudioRuntime.init();  // 初始化音频运行时

        this.headsetMonitor = new HeadsetMonitor(context);
        this.headsetMonitor.setListener(this.headsetCallback);

        this.audioService = new AudioService();
        this.audioService.setCallback(this.statusListener);
        this.audioService.setStreamListener(this.serialCallback);

        // Monitoring starts in the constructor, so plug events can reach startAudio once the
        // instance exists.
        this.headsetMonitor.start();  // 启动耳机监听
    }

    /**
     * 设置音频配置。
     *
     * <p>以 {@link AudioSettings#getDefault()} 为基础写入各参数，
     * 在 {@link #startAudio()} 中用于调节音量和连接设备。</p>
     *
     * @param inputHigh        写入配置的输入电平标志
     * @param outputHigh       写入配置的输出电平标志
     * @param volumeOffset     音量补偿值，会加到（系统最大音量 - 1）上
     */
    public final void setAudioSettings(boolean inputHigh, boolean outputHigh, int volumeOffset) {
        this.audioSettings = AudioSettings.getDefault();
        new StringBuilder("setConnect    ----    AudioSet.getDefault  def:").append(audioSettings == null);
        this.audioSettings.inputHigh = inputHigh;
        this.audioSettings.outputHigh = outputHigh;
        this.audioSettings.volumeOffset = volumeOffset;
    }

    /**
     * 配置快速启动，同时设置设备序列号和设备类型。
     *
     * @param deviceType   设备类型标识
     * @param serialNumber 设备序列号
     */
    public final void setFastStart(int deviceType, String serialNumber) {
        this.result.setSerialNumber(serialNumber);
        this.result.setDeviceType(deviceType);
        this.getClass().getSimpleName();
        new StringBuilder("setFastStart  sn :").append(serialNumber).append(",type=").append(deviceType);

        // The secondary start sequence is chosen only when the given type and serial number make
        // result valid.
        this.audioService.setUseSecondaryStart(this.result.isValid());
    }

    /**
     * 设置事件处理器，接收耳机插拔状态消息。
     *
     * @param handler 处理器，用于接收 {@link AudioMessage} 事件
     */
    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 查询音频设备是否已连接。
     *
     * @return 若当前处于已连接状态返回 true，否则返回 false
     */
    public final boolean isConnected() {
        return this.audioService.isConnected();
    }

    /**
     * 依次执行：启动音频服务、设置系统音量、连接设备。
     * 音量根据配置中的补偿值计算。
     */
    public final void startAudio() {
        this.lastStartTime = System.currentTimeMillis();
        this.audioService.start();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.getMode();
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.isMusicActive();
        audioManager.isMicrophoneMute();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Example: with a maximum of 15 and an offset of 0 the music volume becomes 14, and an
        // offset of -4 gives 10. Without settings the offset is 0.
        int offset = (this.audioSettings == null ? 0 : this.audioSettings.volumeOffset) + (maxVolume - 1);
        new StringBuilder("updateVolume -- streamMaxVolume=").append(maxVolume).append(",setVolume=").append(offset).append(",volume=").append(currentVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, offset, 0);
        // Chosen again from the current result, so a valid result from fetchAll or setFastStart
        // selects the secondary sequence for this connect.
        this.audioService.setUseSecondaryStart(result.isValid());
        // Null settings make the service cycle through all four level pairs.
        audioService.connectDevice(audioSettings);
    }

    /**
     * 关闭管理器，停止音频服务并注销耳机监听。
     */
    @Override
    public final void close() {
        // The read thread ends once running is false; the monitor's checker thread ends on its
        // next pass after the receivers are unregistered.
        this.audioService.stop();
        this.headsetMonitor.stop();
    }

    /**
     * 设置音频事件监听器。
     *
     * @param listener 音频状态监听器，可为 null 表示移除
     */
    public final void setAudioListener(AudioListener listener) {
        this.audioListener = listener;
    }

    /**
     * 向设备发送 {@link AudioCommands#START_SECONDARY} 副启动命令，并等待响应。
     *
     * @return 命令执行成功返回 true
     */
    @Override
    public final boolean startSecondary() {
        return this.tryCommand(AudioCommands.START_SECONDARY, this.timeoutMs);
    }

    /**
     * 向设备发送 {@link AudioCommands#START_PRIMARY} 主启动命令，并等待响应。
     *
     * @return 命令执行成功返回 true
     */
    @Override
    public final boolean startPrimary() {
        return this.tryCommand(AudioCommands.START_PRIMARY, this.timeoutMs);
    }

    public final AudioResult getResult() {
        return this.result;
    }

    /**
     * 向设备发送命令并等待响应，最多等待 {@code readTimeout} 毫秒。
     *
     * <p>命令发送后，线程会忙等命令完成。
     * 若超时未收到响应，则返回 false，并移除命令监听。</p>
     *
     * <p><strong>线程安全</strong>：方法使用 {@code this.lock} 同步，保证同一时刻只有一条命令在执行。</p>
     *
     * @param command     要发送的命令字节数组
     * @param readTimeout 命令等待超时时间（毫秒）
     * @return 命令执行成功返回 true，否则返回 false
     */
    private boolean tryCommand(byte[] command, long readTimeout) {
        // Holding lock keeps a second caller from replacing the command listener until this
        // command is done.
        synchronized (this.lock) {
            long startTime = System.currentTimeMillis();
            CommandSender sender = new CommandSender(this, command);
            AudioCommand audioCommand = new AudioCommand(sender, readTimeout);
            // AudioDataCallback passes the next command reply to this listener.
            this.audioService.setCommandListener(audioCommand);
            // Spins without sleeping until the command reports finished or readTimeout ms have
            // passed.
            while (true) {
                if (audioCommand.isFinished()) {  // 檢查命令是否已完成
                    break;
                }
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > readTimeout) {
                    // The listener is cleared before finish(), so a reply read after this point is
                    // no longer delivered to this command.
                    this.audioService.setCommandListener(null);
                    audioCommand.finish();
                    return false;
                }
            }
            long elapsed = System.currentTimeMillis() - startTime;
            this.getClass().getSimpleName();
            new StringBuilder("tryCommand cost:").append(elapsed).append(",timeOut=").append(readTimeout);
            this.audioService.setCommandListener(null);
            audioCommand.finish();
            // Reaching this point only means the command finished; the return value is the success
            // the command recorded.
            return audioCommand.isSuccess();
        }
    }

    /**
     * 向设备发送型号查询命令（QUERY_MODEL），再逐条查询序列号各部分。
     *
     * <p>每一步最多尝试 3 次；查询成功时解析返回字节并缓存到 {@link AudioResult} 中，
     * 可通过 {@link #getResult()} 获取。</p>
     *
     * @return 最终结果是否有效
     */
    public final boolean fetchAll() {
        boolean isOk = false;   //调用结果
        this.result.reset();  // 清空之前的结果缓存
        // The model query runs up to 3 times, but once deviceType is set, later passes skip the
        // query.
        for (int i = 0; i < this.retryCount; i++) {
            // Once deviceType is no longer -1, later passes skip the query.
            if (result.deviceType == -1 &&
                    tryCommand(AudioCommands.QUERY_MODEL, timeoutMs)) {  //型号查询
                long startTick1 = System.currentTimeMillis();
                // After a successful send, the loop waits up to 200 ms for deviceType to change.
                // Setting waitUntil to 0 ends the wait early.
                long waitUntil = this.delayMs;
                while (true) {
                    long elapsed = System.currentTimeMillis() - startTick1;
                    // Ends at 200 ms, or on the next check after deviceType changes.
                    if (elapsed >= waitUntil) {
                        break;
                    }
                    if (this.result.deviceType != -1) {
                        waitUntil = 0L;
                    }
                }
            }
        }

        if (this.result.deviceType != -1) {
            // Bytes left from an earlier fetch are cleared, so only replies to this fetch count.
            for (int i = 0; i < this.serialBytes.length; i++) {
                this.serialBytes[i] = -1;
            }
            for (int i = 0; i < this.retryCount; i++) {
                // Checked before each send, so bytes that arrived late for the previous attempt
                // are used without another query.
                if (isAllResponded()) {  //  所有字节都已接收完成
                    this.result.setSerialParts(HeadsetFrameDecoder.parseSerialBytes(serialBytes));
                    break;
                }
                if (tryCommand(AudioCommands.QUERY_SERIAL, this.timeoutMs)) {
                    long startTick2 = System.currentTimeMillis();
                    long waitUntil = this.delayMs;
                    boolean isQuesOK = true;
                    while (true) {
                        long elapsed = System.currentTimeMillis() - startTick2;
                        if (elapsed >= waitUntil) {
                            break;
                        }
                        isQuesOK = isAllResponded();
                        if (isQuesOK) {
                            waitUntil = 0L;
                        }
                    }
                    if (isQuesOK) {
                        result.setSerialParts(HeadsetFrameDecoder.parseSerialBytes(serialBytes));
                        break;
                    }
                }
            }
            // The per-byte fallback runs only if the combined serial query did not leave result
            // valid.
            isOk = this.result.isValid();
            if (!isOk) {
                // 多次尝试后仍无有效结果，逐个查询序列号各部分
                boolean isQuesOK = true;
                // Bytes are queried in the order 2, 1, 0, 3, and the chain stops at the first byte
                // still missing after its retries.
                if (!checkSerialByte(2)) {
                    isQuesOK = false;
                } else if (!checkSerialByte(1)) {
                    isQuesOK = false;
                } else if (!checkSerialByte(0)) {
                    isQuesOK = false;
                } else if (!checkSerialByte(3)) {
                    isQuesOK = false;
                }
                // Parts are stored only when all four bytes are present.
                if (isQuesOK && isAllResponded()) {
                    result.setSerialParts(HeadsetFrameDecoder.parseSerialBytes(serialBytes));
                }

                isOk = result.isValid();  //读取最终调用结果
            }
        }
        // False whenever deviceType stayed -1, since the serial queries are then skipped.
        return isOk;
    }

    // 检查指定位置的序列号字节是否已收到（非 -1）
    private boolean checkSerialByte(int index) {  //索引，0到3
        // When all four bytes are present, this returns whether result is valid, not whether this
        // particular byte arrived.
        for (int retry = 0; retry < this.retryCount; retry++) {
            new StringBuilder("checkSn ---------------------- n:").append(index).append(",i=").append(retry);
            if (isAllResponded()) {
                result.setSerialParts(HeadsetFrameDecoder.parseSerialBytes(serialBytes));
                return result.isValid();
            }

            // A byte already present sends no command; the loop then runs out its retries and the
            // final check returns true.
            if (serialBytes[index] == -1) {
                byte[] command;
                switch (index) {
                    case 0:
                        command = AudioCommands.QUERY_SN_0;
                        break;
                    case 1:
                        command = AudioCommands.QUERY_SN_1;
                        break;
                    case 2:
                        command = AudioCommands.QUERY_SN_2;
                        break;
                    case 3:
                        command = AudioCommands.QUERY_SN_3;
                        break;
                    default:
                        // fetchAll only passes indexes 0 to 3.
                        command = null;
                        break;
                }
                if (tryCommand(command, this.timeoutMs)) {
                    new StringBuilder("checkSn ---------------------- tryCommand answer n:").append(index).append(",i=").append(retry);
                    long start = System.currentTimeMillis();
                    // Waits up to 200 ms for this byte alone and returns true as soon as it is no
                    // longer -1.
                    while (System.currentTimeMillis() - start < this.delayMs) {
                        if (serialBytes[index] != -1) {
                            return true;
                        }
                    }
                }
            }
        }

        return serialBytes[index] != -1;
    }

    /**
     * 检查 serialBytes 数组中所有字节是否都不是 -1（表示所有参数已收到）。
     *
     * @return 若数组所有元素均非 -1 返回 true，否则返回 false
     */
    private boolean isAllResponded() {
        // Example: {0x12, -1, 0x01, 0x02} gives false because index 1 is still -1.
        boolean isAllYes = true;
        for (int n = 0; n < this.serialBytes.length; n++) {
            if (this.serialBytes[n] == -1) {
                isAllYes = false;
            }
        }
        return isAllYes;
    }

}
