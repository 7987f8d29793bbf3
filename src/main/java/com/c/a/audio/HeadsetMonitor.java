package com.c.a.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * 有线耳机插拔事件检测类。
 *
 * <p>本类通过监听广播 {@code android.intent.action.HEADSET_PLUG} 和
 * {@code android.media.AUDIO_BECOMING_NOISY} 来感知耳机的连接状态变化，
 * 并将结果通过回调接口 {@link HeadsetStateCallback} 上报给上层使用者。</p>
 *
 * <h3>主要功能</h3>
 * <ul>
 *   <li>记录耳机是否插入以及是否带麦克风。</li>
 *   <li>注册系统广播接收器，动态捕获插拔事件。</li>
 *   <li>防抖延迟：使用后台线程延迟判定，避免快速连续事件导致重复回调。</li>
 * </ul>
 *
 * <p><strong>使用步骤</strong>：</p>
 * <ol>
 *   <li>创建 {@code HeadsetMonitor} 实例，传入上下文。</li>
 *   <li>设置回调监听器：{@link #setListener(HeadsetStateCallback)}。</li>
 *   <li>调用 {@link #start()} 开始监听。</li>
 *   <li>当不再需要监听时，调用 {@link #stop()} 注销广播；后台线程随后自行退出。</li>
 * </ol>
 *
 * <p><strong>注意</strong>：</p>
 * <ul>
 *   <li>调用 {@link #start()} 和 {@link #stop()} 必须配对，否则可能导致广播接收器泄漏。</li>
 *   <li>回调方法将在后台线程中触发，若需更新 UI 请自行切换到主线程。</li>
 * </ul>
 */
public final class HeadsetMonitor {

    private Context context;
    HeadsetStateCallback listener;
    boolean micPresent = false;
    boolean headsetPresent = false;
    boolean registered = false;
    /**
     * start() creates a new checker thread only when this is true. A restart before the old thread
     * leaves its loop reuses the old thread.
     */
    boolean threadFinished = true;   //线程是否已经结束（初始为true，线程运行时为false，离开循环时恢复true）
    long checkIntervalMs = 1000l;   //防抖判定间隔：1000ms 内无新事件才触发回调
    private Thread checkThread;
    private Runnable checkTask = new HeadsetCheckTask(this);
    volatile int pendingChecks = 0;
    long lastEventTime = 0l;
    private HeadsetPlugReceiver plugReceiver;
    private AudioNoisyReceiver noisyReceiver;

    /**
     * 设置耳机状态变化回调。
     *
     * @param callback 回调接口，当耳机插入/拔出事件确认后触发
     */
    public final void setListener(HeadsetStateCallback callback) {
        this.listener = callback;
    }

    /**
     * 构造函数。
     *
     * @param context 应用上下文，用于注册/注销广播接收器
     */
    public HeadsetMonitor(Context context) {
        this.context = context;
    }

    /**
     * 开始监听耳机插拔事件。
     *
     * <p>注册以下广播接收器：</p>
     * <ul>
     *   <li>{@code HeadsetPlugReceiver} 监听 {@code android.intent.action.HEADSET_PLUG}，用于检测耳机插入与拔出。</li>
     *   <li>{@code AudioNoisyReceiver} 监听 {@code android.media.AUDIO_BECOMING_NOISY}，用于检测音频输出设备断开。</li>
     * </ul>
     * 若后台检查线程未在运行则启动它。
     * 若已经处于监听状态，重复调用无效。
     */
    public final synchronized void start() {
        if (!this.registered) {
            this.registered = true;
            if (this.threadFinished) {
                this.threadFinished = false;
                this.checkThread = new Thread(this.checkTask, "YK-Check-HeadsetPlug");  // 线程最后会恢复 threadFinished 为 true
                this.checkThread.start();
            }
            // This counts as an event time, so no callback fires within 1 s of start.
            this.lastEventTime = System.currentTimeMillis();
            micPresent = false;
            headsetPresent = false;
            IntentFilter plugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            this.plugReceiver = new HeadsetPlugReceiver();
            this.context.registerReceiver(this.plugReceiver, plugFilter);

            IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            this.noisyReceiver = new AudioNoisyReceiver();
            this.context.registerReceiver(this.noisyReceiver, noisyFilter);
        }
    }

    /**
     * 停止监听耳机插拔事件。
     *
     * <p>注销之前注册的广播接收器，但<strong>不会</strong>主动停止后台线程（线程在下次检查时会自动退出）。
     * 调用后 {@link #registered} 标记为 false。</p>
     */
    public final synchronized void stop() {
        if (this.registered) {
            micPresent = false;
            headsetPresent = false;
            this.registered = false;
            // This is guarded by registered, so a second stop does not unregister twice.
            this.context.unregisterReceiver(this.plugReceiver);
            this.context.unregisterReceiver(this.noisyReceiver);
        }
    }

    /**
     * The checker thread's loop test. A thread that leaves sets threadFinished here, under the
     * same lock as start(), so a start() after it makes a new thread and one before it keeps it.
     */
    final synchronized boolean keepChecking() {
        this.threadFinished = !this.registered;
        return this.registered;
    }

    /**
     * 耳机状态回调接口，用于通知上层耳机插拔的变化。
     *
     * <p><strong>注意</strong>：该回调不在主线程中触发，若需更新 UI，请切换线程。</p>
     */
    public interface HeadsetStateCallback {
        /**
         * 耳机状态发生变化时调用。
         *
         * @param headsetPresent true 表示耳机已插入
         * @param micPresent     true 表示插入的设备带麦克风
         */
        void onHeadsetStateChanged(boolean headsetPresent, boolean micPresent);
    }

    /**
     * 耳机插拔事件广播接收器。
     *
     * <p>监听 {@code android.intent.action.HEADSET_PLUG} 广播，根据插拔状态和麦克风存在性更新标志位。
     * 并记录事件发生时间，以便后台线程延迟报告。</p>
     */
    public final class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceName = intent.getStringExtra("name");
            int state = intent.getIntExtra("state", 0);
            int hasMic = intent.getIntExtra("microphone", 0);
            new StringBuilder("state=").append(state).append(",microphone=").append(hasMic);
            StringBuffer toastText = new StringBuffer();
            toastText.append("检测到耳机口[" + deviceName + "]设备插入:");
            switch (state) {
                case 0:
                    headsetPresent = false;
                    toastText.append("未连接");
                    break;
                case 1:
                    headsetPresent = true;
                    toastText.append("已经连接");
                    break;
            }
            // Mic state is updated only while plugged. Unplug events leave micPresent unchanged
            // here.
            if (headsetPresent) {
                switch (hasMic) {
                    case 0:
                        micPresent = false;
                        break;
                    case 1:
                        micPresent = true;
                        toastText.append("有mic的设备，");
                        break;
                }
            }
            lastEventTime = System.currentTimeMillis();   //记录最后一次事件时间，后台线程据此延迟判定
            // The count is only compared with 0 and then taken off, so several events in a row
            // produce one callback.
            synchronized (HeadsetMonitor.this) {
                pendingChecks++;  //增加待处理事件计数
            }
        }
    }

    /**
     * 音频输出设备变为噪音（通常意味着耳机拔出）的广播接收器。
     *
     * <p>监听 {@code android.media.AUDIO_BECOMING_NOISY} 广播。
     * 此时将标志位清零并记录事件时间。</p>
     */
    public final class AudioNoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            micPresent = false;
            headsetPresent = false;
            lastEventTime = System.currentTimeMillis();
            // A noisy broadcast is treated as a full unplug.
            synchronized (HeadsetMonitor.this) {
                pendingChecks++;
            }
        }
    }

}
