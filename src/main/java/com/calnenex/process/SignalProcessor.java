/*
 * Declares the JNI entry points of the native signal library and exposes them through one lazily
 * created shared instance. Native objects for ECG, motion, baseline, HRV and atrial-fibrillation
 * work are referred to by long handles from the create methods, and each handle must go back to
 * the matching delete method. If the library fails to load, the failure is only logged, and
 * calling any native method then throws UnsatisfiedLinkError.
 */
package com.calnenex.process;

import android.util.Log;

/**
 * ECG信号处理本地库接口。
 * <p>
 * 加载本地库 mhealth365，提供Java接口供上层调用。
 * 包括：
 * <ul>
 *   <li>ECG信号处理</li>
 *   <li>运动加速度信号处理</li>
 *   <li>基线处理</li>
 *   <li>心房颤动(AF)检测</li>
 * </ul>
 *
 */
public class SignalProcessor {

    /**
     * Records whether the static initializer loaded the library.
     */
    private static boolean libraryLoaded = false;
    private static long instanceCount = 0;
    private long instanceId = 0;
    private long creationStamp = 0;

    static {
        try {
            System.loadLibrary("mhealth365");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
            Log.e("JNI", "WARNING: Could not load libmhealth365.so");
        }
    }

    private SignalProcessor() {
        // The holder creates only one instance, so instanceId is 1 for it.
        instanceId = ++instanceCount;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that creation happen once even across threads.
     */
    private static final class InstanceHolder {
        private static final SignalProcessor INSTANCE = new SignalProcessor();
    }

    public static final SignalProcessor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // ==================== JNI native methods ====================
    public native long createObject();
    public native void deleteObject(long dwobjectID);
    public native long createEcgObject(int samplingRate);
    public native void deleteEcgObject(long pEcgObject);
    public native long createMotionObject(int samplingRate, int user_height, int user_weight, int user_year);
    public native void deleteMotionObject(long pMotionObj);
    public native void deleteHRVObject(long pObject);

    public native int deletBastline(long dwobjectID, int nEcgPoint, int[] pEcgPointOut);
    public native long createBastlineObject(int samplingRate);
    public native void deleteBastlineObject(long pBASObject);

    public native long createATFObject(int samplingRate);
    public native void deleteATFObject(long pObject);

    public native int noisePrecessing(long dwobjID);
    /**
     * nReserved is an output array the native side fills; the boolean result is passed back by
     * MotionProcessor.process.
     */
    public native boolean accProcessing(long pObject, int ax, int ay, int az, double[] nReserved);
    /**
     * nBeat and nRhythm are output arrays filled per ECG point, as BeatDetector is given them by
     * EcgAnalyzer.
     */
    public native boolean ecgProcessing(long dwobjectID, int nEcgPoint, int[] nBeat, int[] nRhythm);
    public native int atrialFibrillation(long object, int nRhythm, int nRRInterval, int motion);
    public native int version(long dwobjectID);
}
