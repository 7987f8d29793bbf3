/*
 * Runs as a periodic reader thread that paces display output. Each readNext turns the wall-clock
 * time since the last tick into a frame quota at the configured sample rate, and lets
 * BufferStateMachine adjust that quota against the backlog. It then walks the packet ring from
 * playPosition. Each frame is dispatched by its type code to whichever listener is set, until the
 * quota of frames of types 0 to 3 is met. setPacketSource must come before start, because the base
 * start reads the source's latest mark.
 */
package com.dallatec.stream.buffer;

import com.dallatec.analysis.model.AnalysisResult;
import com.dallatec.data.listener.DataReceiveListener;
import com.dallatec.stream.SampleConfig;

import java.io.IOException;

/**
 *  缓冲区数据显示读取线程
 */
public class DisplayBufferReader extends PeriodicBufferReader {

	/**
	 * Gathers every listener interface, so one object can be passed to each of the separate
	 * setters below.
	 */
	public static interface DisplayListener 
		extends EcgListeners.EventListener, EcgListeners.AccelListener,
		EcgListeners.SampleValueListener, EcgListeners.SignalListener,
		EcgListeners.HeartRateListener, EcgListeners.StatusListener,
		EcgListeners.PulseListener, EcgListeners.RhythmListener,
		EcgListeners.AlarmListener, EcgListeners.RateValueListener,
		DisplayBufferReader.Observer, com.dallatec.data.listener.SensorListener{
	}
	

	
	public static interface Observer {
		
	}
	
	private EcgListeners.SignalListener sampleListener;
	private EcgListeners.HeartRateListener heartRateListener;
	private EcgListeners.RhythmListener rhythmListener;
    private EcgListeners.SampleValueListener valueListener;
	private EcgListeners.PulseListener pulseListener;
	private EcgListeners.AlarmListener alarmListener;
	private EcgListeners.StatusListener statusListener;
	private EcgListeners.RateValueListener dataListener;
	private EcgListeners.AccelListener accelListener;
	private EcgListeners.EventListener eventListener;
	private DataReceiveListener sensorListener;
	private Observer observer;
	private BufferStateMachine stateMachine=new BufferStateMachine();
	
	
	public DisplayBufferReader( ){
		this.threadName="DisplayReadMainBuffer";
		// A frequency of 50 makes ReadLoopTask aim for one readNext every 1000 / 50 = 20 ms.
		this.frequency=50;
	}
	private long startTime = 0;
	private double lastTickTime = 0;
	private int frameRate = 200;
	private long consumedNum = 0;
	
	
	@Override
	public final void start(){
		// The sample rate serves both as the pace of the tick quota and as the machine's rate
		// factor.
		this.frameRate=SampleConfig.getInstance().getSampleRate();
		 
		stateMachine.setRateFactor(frameRate);
		consumedNum  =  0;
		// Both timestamps are reset before the thread starts, so the first tick measures from this
		// call.
		lastTickTime =startTime = System.currentTimeMillis();
		super.start();
		DisplayBufferReader.class.getSimpleName();
		new StringBuilder()
		.append("start----") 
		.append( "  name=")
		.append(threadName);
	}
		
	/**
	 * 
	 * 读取指定数量数据包的的数量。
	 */
	@Override
	public final void readNext(){
		
		// The machine's sampleRate is the loop frequency, which is the divisor in its catch-up
		// rate.
		stateMachine.setSampleRate(frequency);
		
		int inputCount = 0;
		// consumedNum is compared against this offset, so both count from the package number
		// captured at start.
		long cur = packetSource.getLatest().packageNum - this.getStartPackageNum();// 最新包号相对起始包号的偏移
		
		long tick = System.currentTimeMillis();
		double timeDiff = tick - lastTickTime;
		
		// Example: at frameRate 200 a frame lasts 5 ms; 23 ms elapsed gives 4 frames and a 3 ms
		// remainder, and lastTickTime is moved back by that remainder so no time is lost.
		int tickCount =  (int)(timeDiff /  (1000.0/frameRate));//当前时间段内能消费多少数据包
		 
		timeDiff = timeDiff % (1000.0/frameRate);
		lastTickTime = tick - timeDiff;

		inputCount = tickCount;
			
		inputCount = stateMachine.process(cur,consumedNum,inputCount);
		int read = 0;
		while( read < inputCount  ){
			frame.clear();
			long playingPoint = packetSource.read(playPosition,frame );
			// Stops at an empty slot, or at a slot whose packet number is below the checkpoint, so
			// data already passed is not delivered again.
			if( frame.isEmpty() || playingPoint < this.checkpoint .packageNum ){
				break;
			}
			BufferFrame info=frame;
			boolean match=false;
			switch( info.type){
			// This type matches the -0x1000000 that EcgProcessor.onBattery stores as a Short.
			case -16777216:
				 if( valueListener != null  ){
	            	 short value = (Short)info.data;
	                 valueListener.onSampleValue(value);
				 }
				break;
			case -16777214:{
				if( sensorListener != null){
				    sensorListener.onDataReceived();
				}
				break;
			}
			case -16777213:{
				 if( sampleListener != null && info.data instanceof Boolean ){
	            	 Boolean locked = (Boolean)info.data;
	                 sampleListener.onFlag(locked.booleanValue());
	             }
				break;
			}
			case 0:
			case 1:
			case 2:
			case 3:{
				 if( sampleListener != null && info.data instanceof short[] ){
	            	short[] signal = (short[])info.data;
	                 sampleListener.onSignal(signal);
	             }
				 // Only these signal types count toward the quota; every other frame is dispatched
				 // without using it up.
				 match=true;
				break;
			}
            case 21:
            	if( this.dataListener != null ){
            		short hr = (Short)info.data;
                    float realValue=0;

                    // Two encodings are both brought to tenths: 365 becomes 36.5 and 3650 becomes
                    // 36.5, and both are sent as 365; values outside both ranges are sent as 0.
                    if(hr>=0 && hr< 1000){
                    	realValue=hr/10f;
                    }else if(hr>=1000 && hr<= 5010){
                    	realValue=hr/100f;
                    }
                    
                    this.dataListener.onRateValue( (short)( realValue * 10) );
            	}
            	break;
            case 22:
            	 if( this.accelListener!=null ){
                     short[] record = (short[])info.data;
                     // Each axis is scaled by the same factor and the Euclidean length is
                     // reported; example: (256, 0, 0) gives 0.9984. onAccel still receives the
                     // unscaled values.
                     float x=record[0]*0.0039f;
                     float y=record[1]*0.0039f;
                     float z=record[2]*0.0039f;
                     
                     double d=x*x+y*y+z*z;
                     float g = (float) Math.sqrt(d);
                     accelListener.onMagnitude(g);
                     accelListener.onAccel( record[0],record[1],record[2]);
                 }
				break;

            case 23:
            	// A null result is what EcgProcessor stores after 5 s without analysis; it is
            	// shown as heart rate 0 and pulse 10000.
            	if( info.data == null ){
                    if( this.heartRateListener!=null ){
                        this.heartRateListener.onHeartRate(0);
                    }
                    if( this.pulseListener!=null ){
                        this.pulseListener.onPulse(10000);
                    }
                    if( this.alarmListener!=null){
                    }
            	}else if ( info.data instanceof AnalysisResult ){
            		AnalysisResult ar = ( AnalysisResult) info.data;
            		if( this.heartRateListener!=null ){
                        this.heartRateListener.onHeartRate( ar.heartRate);
                    }
                    if( this.pulseListener!=null ){
                        this.pulseListener.onPulse( ar.interval );
                    }
                    if( this.alarmListener!=null && ar.alarm ){
                    }
            	}
            	break;
			case 25:
                if( eventListener!=null ){
                }
                break;
			case 251:{
                if( this.pulseListener!=null ){
                }
                break;
            }
			default:
				break;
			
			}
			
			if(match) {
				read = read + 1;
			}
			
			// The checkpoint and position advance for every frame, counted or not, and
			// playPosition wraps at the source capacity.
			checkpoint.packageNum = playingPoint;
			playPosition ++;
			if (playPosition >= packetSource.getCapacity()) {
				playPosition = 0;
			}
			if( read >= inputCount ){
				break;
			}
	    } // end while
        
        // EcgProcessor advances its packet number only when it stores samples, and only frames of
        // types 0 to 3 are counted here, keeping this total comparable with cur.
        consumedNum =consumedNum + read;
	}

	public final void setSampleListener(EcgListeners.SignalListener sampleListener) {
		this.sampleListener = sampleListener;
	}

	public final void setHeartRateListener(EcgListeners.HeartRateListener heartRateListener) {
		this.heartRateListener = heartRateListener;
	}

	public final void setRhythmListener(EcgListeners.RhythmListener rhythmListener) {
		this.rhythmListener = rhythmListener;
	}

	public final void setValueListener(EcgListeners.SampleValueListener valueListener) {
		this.valueListener = valueListener;
	}

	public final void setPulseListener(EcgListeners.PulseListener pulseListener) {
		this.pulseListener = pulseListener;
	}

	public final void setAlarmListener(EcgListeners.AlarmListener alarmListener) {
		this.alarmListener = alarmListener;
	}

	public final void setStatusListener(EcgListeners.StatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public final void setDataListener(EcgListeners.RateValueListener dataListener) {
		this.dataListener = dataListener;
	}

	public final void setAccelListener(EcgListeners.AccelListener accelListener) {
		this.accelListener = accelListener;
	}
	public final void setSensorListener(DataReceiveListener sensorListener) {
		this.sensorListener = sensorListener;
	}


	public final void setObserver(Observer observer) {
		this.observer = observer;
	}


	@Override
	protected final void onRestart() throws IOException {
		super.onRestart();
		// Until the next start reads the configuration again, the frame rate falls back to 200.
		lastTickTime = startTime = 0;
		frameRate = 200;
	}
	public final void setEventListener(EcgListeners.EventListener eventListener) {
		this.eventListener = eventListener;
	}

}
