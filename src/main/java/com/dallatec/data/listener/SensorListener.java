package com.dallatec.data.listener;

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

/**
 * 传感器数据的全部监听器，显示读取线程逐一取用
 */
public interface SensorListener extends DataReceiveListener, AccelListener, AlarmListener, TemperatureListener,
		EventListener, HeartRateListener, PulseListener, RhythmListener, SampleListener, StatusListener,
		ValueListener {
}
