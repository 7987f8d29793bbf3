/*
 * Describes, for a SampleConfig, which data streams will be recorded and how, as TypeInfo entries
 * keyed by name. An ECG channel yields an ECG entry and an ECG analysis entry. An accelerometer
 * yields a raw entry and an analysis entry, and temperature yields one entry. The ECG and
 * accelerometer rates become small codes through lookup tables. The file also holds a time
 * formatter and the lead mode code that SampleConfig.getData reuses.
 */
package com.dallatec.stream;

import android.text.format.Time;

import com.dallatec.data.TypeInfo;
import com.dallatec.protocol.device.type.LeadMode;
import com.dallatec.protocol.device.type.SensorType;

import java.util.HashMap;

public final class EcgTypeInfo {
	/**
	 * The map has up to five entries; with a null channel and both sensor flags off, it comes back
	 * empty.
	 */
	public static HashMap<String, TypeInfo> buildTypeInfo(SampleConfig config) {
		byte ecgSampleType;
		byte accelSampleType;
        HashMap<String, TypeInfo> mTypeInfos = new HashMap<>();
        if(config.channel != null) {
        	byte ecgChannel = channelCode(config.channel);
        	int ecgSampleRate = config.sampleRate;
        	HashMap<String, Byte> sampleRateMap = new HashMap<>();
        	sampleRateMap.put("100", Byte.valueOf(((byte)0)));
        	sampleRateMap.put("128", Byte.valueOf(((byte)1)));
        	sampleRateMap.put("200", Byte.valueOf(((byte)2)));
        	sampleRateMap.put("256", Byte.valueOf(((byte)3)));
        	sampleRateMap.put("500", Byte.valueOf(((byte)4)));
        	// Rates are looked up by their decimal text: 500 becomes "500" and code 4, while a
        	// rate absent from the table, such as 250, yields -1.
        	Byte sampleRate = sampleRateMap.get(String.valueOf(ecgSampleRate));
        	if(sampleRate != null) {
        		ecgSampleType = sampleRate.byteValue();
        	}
        	else {
        		ecgSampleType = ((byte)-1);
        	}
        	int sampleWindow = config.sampleWindow;
        	new StringBuilder("---getTypeInfo---collector.mEcgSample:").append(config.sampleRate).append(",sampleType:").append(ecgSampleType);
        	TypeInfo typeInfo = new TypeInfo();
        	typeInfo.type = ecgChannel;
        	typeInfo.waveform = 1;
        	typeInfo.offset = 0;
        	typeInfo.resolution = 12;
        	typeInfo.precision = 3;
        	typeInfo.sampleRate = ecgSampleType;
        	mTypeInfos.put("KEY_TYPE_INFO_ECG", typeInfo);
        	TypeInfo analysisInfo = new TypeInfo();
        	analysisInfo.type = 23;
        	analysisInfo.waveform = 0;
        	analysisInfo.offset = 0;
        	analysisInfo.resolution = 0;
        	analysisInfo.precision = 0;
        	// The analysis entry reuses the ECG rate code.
        	analysisInfo.sampleRate = ecgSampleType;
        	mTypeInfos.put("KEY_TYPE_INFO_ECG_ANALYSIS", analysisInfo);
        }
        
        if(config.hasAccelerate) {
           	int accelRate = config.accelRate;
           	HashMap<String, Byte> accelRateMap = new HashMap<>();
           	accelRateMap.put("25", Byte.valueOf(((byte)2)));
           	accelRateMap.put("5", Byte.valueOf(((byte)1)));
           	accelRateMap.put("50", Byte.valueOf(((byte)3)));
           	// SampleConfig's default accelRate of 5 maps to code 1; 25 and 50 map to 2 and 3, and
           	// anything else to -1.
           	Byte accelSampleRate = accelRateMap.get(String.valueOf(accelRate));
           	if(accelSampleRate != null) {
           		accelSampleType = accelSampleRate.byteValue();
           	}
           	else {
           		accelSampleType = ((byte)-1);
           	}
           	TypeInfo accInfo = new TypeInfo();
           	accInfo.type = 22;
           	accInfo.waveform = 0;
           	accInfo.offset = 0;
           	accInfo.resolution = 1;
           	accInfo.precision = 0;
           	accInfo.sampleRate = accelSampleType;
           	mTypeInfos.put("KEY_TYPE_INFO_ACCELERATE", accInfo);
           	TypeInfo accAnalysisInfo = new TypeInfo();
           	accAnalysisInfo.type = 25;
           	accAnalysisInfo.waveform = 0;
           	accAnalysisInfo.offset = 0;
           	accAnalysisInfo.resolution = 1;
           	accAnalysisInfo.precision = 0;
           	// Accelerometer analysis always gets rate code 0, and temperature below always gets 1,
           	// whatever the config holds.
           	accAnalysisInfo.sampleRate = ((byte)0);
           	mTypeInfos.put("KEY_TYPE_INFO_ACCELERATE_ANALYSIS", accAnalysisInfo);
        }
        
        if(config.hasTemperature) {
        	TypeInfo tempInfo = new TypeInfo();
        	tempInfo.type = 21;
        	tempInfo.waveform = 0;
        	tempInfo.offset = 0;
        	tempInfo.resolution = 0;
        	tempInfo.precision = 0;
        	tempInfo.sampleRate = ((byte)1);
        	mTypeInfos.put("KEY_TYPE_INFO_TEMPERATURE", tempInfo);
        }
        
        SensorType sensorType = config.sensorType;
        return mTypeInfos;
    }

    /**
     * Formats with android.text.format.Time in the default time zone; the pattern uses
     * strftime-style fields.
     */
    public static String formatTime(long millis, String format) {
        Time time = new Time();
        time.set(millis);
        return time.format(format);
    }

    /**
     * ECG_1, ECG_3, ECG_8 and ECG_4 map to 0, 1, 2 and 3. Any other mode gives -1, and a null mode
     * throws NullPointerException at the switch.
     */
    public static byte channelCode(LeadMode mode) {
        byte code = -1;
        switch(mode) {
            case ECG_1: {
                code = ((byte)0);
                break;
            }
            
            case ECG_8: {
                code = ((byte)2);
                break;
            }
            
            case ECG_3: {
                code = ((byte)1);
                break;
            }
            
            case ECG_4: {
                code = ((byte)3);
                break;
            }
        }

        return code;
    }
}
