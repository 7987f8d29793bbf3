/*
 * Turns data-source and detector callbacks into typed entries in its own EcgRingBuffer, which the
 * display reader reads through getPacketSource. Sample packets are optionally filtered and
 * inverted, stored, and fed to EcgDetector. packetNum advances only there, so every other entry
 * carries the number of the latest sample packet. Recording starts by marking a record entry as
 * pending, and that entry is written after the next stored sample packet. Timeouts of 5 s without
 * a result and a re-mark after each hour are both driven from onSamples.
 */
package com.dallatec.stream.buffer;

import com.dallatec.analysis.model.AnalysisResult;
import com.dallatec.protocol.device.type.LeadMode;
import com.dallatec.data.RecordInfo;
import com.dallatec.stream.EcgTypeInfo;
import com.dallatec.stream.SampleConfig;
import com.ecglib.signal.core.EcgDetector;
import com.calnenex.accel.AccelConverter;
import com.calnenex.process.EcgFilter;
import com.calnenex.settings.EcgSettings;

import test.com.EcgCore;
import test.com.TestCallEcgActivity;

/**
 * 心电处理器
 */
public final class EcgProcessor implements EcgDetector.Listener, EcgListeners.DataSourceListener {
	
	private EcgCore ecgCore = null;
	
	public static interface Callback{
	}
	/**
	 * The type code that sample entries are stored under, derived from the configured lead mode.
	 */
	private byte channelMode=-1;
	private long sampleCount=0;
	private long receivedCount=0;
	private boolean resultPending=false;
	private boolean recording=false;
	private long recordStart=0L;
	private long packetNum = 0;
	private long lastAnalysisTime=0;
	private int secondsElapsed=0;

	
	/** 是否显示信号 */
	private boolean displayEnabled = false;
	/** 是否显示分析结果 */
	private boolean analysisEnabled = false;
	/** 是否保存数据 */
	private boolean saveEnabled = false;
	/** 模式 */
	private TestCallEcgActivity.Mode mode = TestCallEcgActivity.Mode.NO;
	/** 上次收到分析结果时间 */
	private long lastResultTime = 0;
	/** 记录信息 */
	private RecordInfo recordInfo;
	
	boolean initialized=false;
	short[] scratch=null;
	/** 采样配置 */
	private SampleConfig  config;
	long lastRateTime=0;
	private int heartRate=0;
	/** 存放心电数据 */
	private EcgRingBuffer ringBuffer;
	/** 观察者 */
	private Callback callback;
	private int lastStatusA=0;
	private int lastStatusB=0;
	private int lastStatusC=0;
	private int lastStatusD=0;
	
	int[] resultBuffer=new int[1];
	private int[] pairBuffer=new int[2];
	
	/** 心电检测器 */
	private EcgDetector detector=new EcgDetector();
	private PacketStore reader ;
	/** 心电信号处理器 */
	private EcgFilter processor=new EcgFilter(); 

	/**
	 * The detector listener is set first, so results reach this object from the start; the same
	 * ring buffer serves as both the source and the store.
	 */
	public EcgProcessor(  ){
		
		this.detector.setListener(this);
		config=SampleConfig.getInstance();
		processor.init(config.getSampleRate(), channelCount(config.getChannel()));

		channelMode = EcgTypeInfo.channelCode(config.getChannel());
		this.ringBuffer=new EcgRingBuffer();
		this.reader=ringBuffer;
		this.ecgCore=EcgCore.getInstance();
		ecgCore.setSampleRate( config.getSampleRate());
		loadConfig();
	}
	
	/**
	 * Example: ECG_8 gives 8; any mode without its own case gives 1.
	 */
	private static  int channelCount(LeadMode channel) {
		int result=1;
		switch( channel ){
		case ECG_3:
			result=3;
			break;
		case ECG_4:
			result=4;
			break;
		case ECG_8:
			result=8;
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Unlike the constructor, this also passes the sample and accelerometer rates to the detector.
	 */
	public final void reloadConfig( ) throws Exception {
		this.config=SampleConfig.getInstance();
		this.ecgCore.setSampleRate(config.getSampleRate());
		this.detector.setSampleRate(config.getSampleRate());
		this.detector.setAccSample(config.getAccelRate());
		channelMode=EcgTypeInfo.channelCode(config.getChannel());
		processor.init(config.getSampleRate(),channelCount(config.getChannel()));
	}
	
	/**
	 * 启动记录
	 */
	public final void startRecording( long id ,String dir ) {
		this.recording=true;
		this.recordStart=System.currentTimeMillis();
		this.lastRateTime=0L;
		this.recordInfo = new RecordInfo( id, dir );
		this.markResultPending();
	}
	
	/**
	 * Clears the recording state without writing anything to the ring buffer.
	 */
	public final void stopRecording(){
		this.recordStart=0L;
		this.receivedCount=0L;
		this.lastRateTime=0L;
		this.recording=false;
		this.recordInfo = null;
	}

	private synchronized void markResultPending() {
		// Without an active recording nothing is marked, so the hourly re-mark in onSamples is a
		// no-op then.
		if( !this.recording  ){
			return ;
		}
		
		secondsElapsed=0;
		if( !resultPending){
			resultPending=true;
		}
	}
	
	private synchronized void flushResult(){
		if( resultPending  ){
			ecgCore.setSampleRate( config.getSampleRate());
			RecordMark mark=new RecordMark();
			sampleCount=0;
			receivedCount=0;
			// The record info goes into the ring under type -0xFFFFFF at the current packet
			// number, and the pending flag is cleared so it is written once.
			int index=ringBuffer.put(packetNum ,-0xFFFFFF,  recordInfo);
			mark.packageNum=packetNum;
			mark.index=index;
			if( this.callback !=null){
				getClass().getSimpleName();
			}
			resultPending=false;
		}
	}
	
	public final PacketSource getPacketSource( ){
		return this.ringBuffer ;
	}

	public final PacketSource getBuffer( ){
		return getPacketSource();
	}

	public final void reset(){
		stopRecording();
	}

	public final void startRecord( long id ,String dir ){
		startRecording(id, dir);
	}
	

	/**
	 * The filter and inversion flags read here take effect on the next onSamples call.
	 */
	public final void loadConfig(){
		EcgSettings prefs=EcgSettings.getInstance();

        this.displayEnabled=prefs.isDisplayEnabled();
        this.analysisEnabled=prefs.isAnalysisEnabled();
        this.saveEnabled=prefs.isSaveEnabled();
        mode = prefs.getMode();
        filterEnabled=prefs.isFilterEnabled();
        invertSignal=prefs.isInvertSignal();
	}

	private boolean filterEnabled=false;
	private boolean invertSignal=false;
	/**
	 * 心电数据接收数据，根据数据的解析结果要求，做出不同的处理。
	 * 
	 * @param samples
	 */
	@Override
	public final void onSamples(short[] samples) {
		
        boolean flag=false;
        
        // Without filtering, the caller's own array is stored; the inversion below negates a copy.
        short[] copy = samples;
        if( filterEnabled   ){
        	copy = new short[samples.length];
        	System.arraycopy(samples, 0, copy, 0, samples.length);
            for(int i=0;i<copy.length;i++){
            	// Samples are shifted up by 2048 for the filter and back down afterwards, and only
            	// when the first filtered value is positive. Otherwise copy becomes null and the
            	// whole packet is dropped: not stored, not fed to the detector, and packetNum does
            	// not advance.
            	copy[i] +=2048;
            }
            copy = processor.filter(copy);
            if( copy[0]>0 ){
                for(int i=0;i<copy.length;i++){
                	copy[i] -=2048;
                }
                samples = copy;
                flag=true;
            }else{
            	copy = null;
            }
        }
        if( copy !=null ){

            // When the packet was filtered, the filter output is negated in place.
            if( invertSignal ){
            	if(!flag){ 
        			// An unfiltered packet is negated in a copy, not in the caller's array.
        			copy = new short[samples.length];
        			System.arraycopy(samples, 0, copy, 0, samples.length);
            	}
                if( copy !=null ){
                	for(int i=0;i<copy.length;i++){
                		copy[i] = (short)-copy[i] ;
                	}
                    samples=copy;
                }
            }
            
            ringBuffer.put(packetNum, channelMode, samples);
            short second;
            // The detector gets the second channel, or the first if there is only one, shifted up
            // by 2048.
            if( samples.length >1 ){
                second = samples[1];
            }else{
                second = samples[0];
            }
            
            detector.feedSample((short)(second+2048));

			packetNum++;
			sampleCount++;
			
			// Example: at 200 Hz, secondsElapsed rises once every 200 packets, and past 3600 a new
			// record entry is marked pending.
			if( packetNum % config.getSampleRate() == 0){
				secondsElapsed++;
				/** 超过3600秒重新标记记录结果 */
				if( secondsElapsed > 3600 ){
					secondsElapsed=0;
					markResultPending(   );
				}
			}
			if (lastAnalysisTime==0){
				this.lastAnalysisTime=System.currentTimeMillis();
			}
			/** 5秒钟处理一次 */
			if (System.currentTimeMillis() - lastAnalysisTime > 5000  ){
				ecgCore.setSampleRate(config.getSampleRate());
				ecgCore.setSampleCount(sampleCount);
				this.addAnalysisResult(null );
				lastAnalysisTime=System.currentTimeMillis();
			}
			this.flushResult();
        }
		
	}

	/**
	 * 采样值
	 * 
	 * @param value
	 */
	@Override
	public final void onBattery(int value) {
		// Stored as a Short under the type the display reader sends to its value listener.
		ringBuffer.put( packetNum , -0x1000000, new Short((short) value) );
	}


	/**
	 * 添加心电分析结果
	 * 
	 * @param ar
	 *            心电分析结果
	 */
	private void addAnalysisResult(AnalysisResult ar ) {
		if( ar != null){
			// The result object is changed in place: its interval is converted using the sample
			// rate and copied into the detail's RR interval before it is stored.
			short fhr=(short)EcgCore.convertInterval( ar.interval,config.getSampleRate());
			this.heartRate=ar.heartRate;
			ar.interval=fhr;
			if( ar.detail != null ){
				ar.detail.rrInterval=ar.interval;
			}
			this.ringBuffer.put(packetNum, 23  ,ar);
		}else{
			new StringBuilder("addEcgAnalysisResult--  null   packageNum=").append(packetNum);
			this.ringBuffer.put(packetNum, 23  ,null );
			this.heartRate=0;
		}
	}
	
	@Override
	public final void onTemperature(short value) {
		// Type 21 is read by the display reader as a rate value and rescaled there.
		this.ringBuffer.put(packetNum, 21, new Short(value) );
	}
	@Override
	public final void onAccelerate(short x, short y, short z) {
		// The converted triple is stored for display, while the detector gets the raw axes.
		short[] data = AccelConverter.getInstance().convert(x, y, z);
		this.ringBuffer.put(packetNum, 22, data );
		detector.process(x, y, z);
		receivedCount++;
		
 
		long now=System.currentTimeMillis();

		// recordStart is set by the first accelerometer sample if recording has not set it;
		// lastRateTime moves forward at most once per second.
		if( recordStart == 0 ){
			recordStart=now;
		}
		if( now - lastRateTime > 1000  ){
			lastRateTime=now;
		}
	}


	@Override
	public final void onEvent() {
		// The display reader passes this type to its sensor listener.
		this.ringBuffer.put( packetNum, -16777214,null );
	}


	@Override
	public final void onFlag(boolean flag) {
		this.ringBuffer.put( packetNum, -16777213,Boolean.valueOf(flag) );
		
	}


	@Override
	public final void onMotion(double[] signal) {
		this.ringBuffer.put( packetNum, 25,signal );
	}

	@Override
	public final void onResult(AnalysisResult ar, int[] mins) {
		if( ar !=null ){
			this.lastAnalysisTime=System.currentTimeMillis();
			this.addAnalysisResult(ar);
		}
		lastResultTime=System.currentTimeMillis();
		// mins must be non-null, and when mins[0] is positive it must hold at least two values.
		if( mins[0] > 0 ){
			this.ringBuffer.put( packetNum, 251,new int[]{mins[0], mins[1]} );
		}
		
	}

	@Override
	public final void onHeartRateChanged(int status ) {
		// The display reader has no case for type 252, so these entries reach only its default
		// branch.
		this.ringBuffer.put(packetNum, 252,new int[]{status} );
	}

}
