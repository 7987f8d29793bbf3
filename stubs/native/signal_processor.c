/*
 * Stand-in for the native signal library that com.calnenex.process.SignalProcessor
 * loads. Only the natives that the Java side calls are here, each doing the work simply:
 * - ECG object: R-peak detection (squared slope, moving-window integration, adaptive threshold),
 *   RR interval, beat width and heart rate; beats in the first LEARN_SECONDS, while the threshold
 *   settles, are not reported, the last one only giving the first reported beat its RR interval;
 * - ATF object: a rhythm code from the irregularity of successive RR intervals;
 * - baseline object: baseline removal by subtracting a one-second moving mean;
 * - motion object: gravity, dynamic acceleration and a moving / still value from three axes.
 * Objects are heap blocks; their addresses are the handles that Java keeps.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define RR_KEPT 8
#define LEARN_SECONDS 2
#define ATF_KEPT 8
#define ATF_CODE 12 /* 房颤 in EcgAnalyzer.ARRHYTHMIA_NAMES */

typedef struct {
    int rate;
    long n;          /* samples seen */
    int *raw;        /* the last rawLen samples */
    int rawLen;
    int lag;         /* slope lag, about 25 ms */
    double *energy;  /* squared slopes over the integration window */
    int win;         /* integration window, about 150 ms */
    double sum;
    double level;    /* decaying peak of the integrated slope */
    int inQrs;
    long qrsStart;
    long lastPeak;   /* sample index of the last R peak, -1 before the first */
    int rr[RR_KEPT];
    int rrCount;
    int beats;
    int heartRate;
} EcgObject;

typedef struct {
    int rr[ATF_KEPT];
    int count;
    int code;
} AtfObject;

typedef struct {
    int *buf;
    int win;
    long n;
    double sum;
} BaselineObject;

typedef struct {
    int rate;
    int started;
    double gravity[3];
    double activity;
} MotionObject;

static int rateOr200(int rate) {
    return rate > 0 ? rate : 200;
}

static int rawAt(EcgObject *o, long i) {
    return o->raw[i % o->rawLen];
}

JNIEXPORT jlong JNICALL Java_com_calnenex_process_SignalProcessor_createEcgObject(JNIEnv *env, jobject self,
        jint samplingRate) {
    EcgObject *o = calloc(1, sizeof(EcgObject));
    o->rate = rateOr200(samplingRate);
    o->rawLen = 2 * o->rate;
    o->raw = calloc(o->rawLen, sizeof(int));
    o->lag = o->rate / 40 > 0 ? o->rate / 40 : 1;
    o->win = o->rate * 3 / 20;
    o->energy = calloc(o->win, sizeof(double));
    o->lastPeak = -1;
    return (jlong) (intptr_t) o;
}

JNIEXPORT void JNICALL Java_com_calnenex_process_SignalProcessor_deleteEcgObject(JNIEnv *env, jobject self,
        jlong handle) {
    EcgObject *o = (EcgObject *) (intptr_t) handle;
    free(o->raw);
    free(o->energy);
    free(o);
}

/* Ends a QRS complex at sample n: finds the R peak and, after learning, fills beat[7] and rhythm[3]. */
static int endBeat(EcgObject *o, long n, jint *beat, jint *rhythm) {
    long from = o->qrsStart - o->win - o->lag;
    long i, peak, left, right, total = 0;
    int max, min, amp, rr, width, type = 1, meanRr = 0, k;
    if (from <= o->lastPeak) {
        from = o->lastPeak + 1;
    }
    if (from < 0) {
        from = 0;
    }
    if (from <= n - o->rawLen) {
        from = n - o->rawLen + 1;
    }
    peak = from;
    max = min = rawAt(o, from);
    for (i = from; i <= n; i++) {
        int v = rawAt(o, i);
        if (v > max) {
            max = v;
            peak = i;
        }
        if (v < min) {
            min = v;
        }
    }
    if (n < LEARN_SECONDS * o->rate) {
        o->lastPeak = peak;
        return 0;
    }
    amp = max - min;
    /* Width: the span around the peak that stays above a fifth of the amplitude. */
    for (left = peak; left > from && rawAt(o, left - 1) - min > amp / 5; left--) {
    }
    for (right = peak; right < n && rawAt(o, right + 1) - min > amp / 5; right++) {
    }
    width = (int) (right - left + 1);

    rr = o->lastPeak >= 0 ? (int) (peak - o->lastPeak) : 0;
    o->lastPeak = peak;
    for (k = 0; k < o->rrCount; k++) {
        meanRr += o->rr[k];
    }
    if (o->rrCount > 0) {
        meanRr /= o->rrCount;
    }
    if (width * 1000 > 120 * o->rate) {
        type = 2; /* wide QRS: V */
    } else if (rr > 0 && meanRr > 0 && rr * 10 < meanRr * 8) {
        type = 3; /* narrow and premature: S */
    }
    if (rr > 0) {
        if (o->rrCount < RR_KEPT) {
            o->rrCount++;
        }
        for (k = o->rrCount - 1; k > 0; k--) {
            o->rr[k] = o->rr[k - 1];
        }
        o->rr[0] = rr;
        for (k = 0; k < o->rrCount; k++) {
            total += o->rr[k];
        }
        o->heartRate = (int) ((60.0 * o->rate * o->rrCount) / total + 0.5);
    }
    o->beats++;
    beat[0] = o->beats;
    beat[1] = width;
    beat[2] = (jint) (n - peak);
    beat[3] = amp;
    beat[4] = type;
    beat[5] = rr;
    beat[6] = type == 1 ? 0 : type;
    rhythm[1] = total > 0 ? (jint) (total / o->rrCount) : 0;
    rhythm[2] = o->beats;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_calnenex_process_SignalProcessor_ecgProcessing(JNIEnv *env, jobject self,
        jlong handle, jint point, jintArray nBeat, jintArray nRhythm) {
    EcgObject *o = (EcgObject *) (intptr_t) handle;
    jint beat[7] = {0}, rhythm[3] = {0};
    long n = o->n;
    double slope, e, mwi, threshold;
    int found = 0;

    o->raw[n % o->rawLen] = point;
    slope = n >= o->lag ? point - rawAt(o, n - o->lag) : 0;
    e = slope * slope;
    o->sum += e - o->energy[n % o->win];
    o->energy[n % o->win] = e;
    mwi = o->sum / o->win;
    o->level *= 1.0 - 1.0 / (1.5 * o->rate);
    if (mwi > o->level) {
        o->level = mwi;
    }
    threshold = 0.3 * o->level > 4.0 ? 0.3 * o->level : 4.0;
    if (!o->inQrs) {
        if (mwi > threshold && (o->lastPeak < 0 || n - o->lastPeak > o->rate / 4)) {
            o->inQrs = 1;
            o->qrsStart = n;
        }
    } else if (mwi < threshold || n - o->qrsStart > o->rate) {
        o->inQrs = 0;
        found = endBeat(o, n, beat, rhythm);
    }
    rhythm[0] = o->heartRate;
    o->n++;
    (*env)->SetIntArrayRegion(env, nBeat, 0, 7, beat);
    (*env)->SetIntArrayRegion(env, nRhythm, 0, 3, rhythm);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_calnenex_process_SignalProcessor_createATFObject(JNIEnv *env, jobject self,
        jint samplingRate) {
    return (jlong) (intptr_t) calloc(1, sizeof(AtfObject));
}

JNIEXPORT void JNICALL Java_com_calnenex_process_SignalProcessor_deleteATFObject(JNIEnv *env, jobject self,
        jlong handle) {
    free((AtfObject *) (intptr_t) handle);
}

/*
 * nRhythm is 1 on a beat, with its RR interval. Once ATF_KEPT intervals are in, a mean successive
 * difference above 15% of the mean interval gives the AF code; the code holds until the next beat.
 */
JNIEXPORT jint JNICALL Java_com_calnenex_process_SignalProcessor_atrialFibrillation(JNIEnv *env, jobject self,
        jlong handle, jint nRhythm, jint nRRInterval, jint motion) {
    AtfObject *o = (AtfObject *) (intptr_t) handle;
    int k;
    if (nRhythm != 1 || nRRInterval <= 0) {
        return o->code;
    }
    if (o->count < ATF_KEPT) {
        o->count++;
    }
    for (k = o->count - 1; k > 0; k--) {
        o->rr[k] = o->rr[k - 1];
    }
    o->rr[0] = nRRInterval;
    if (o->count == ATF_KEPT) {
        double mean = 0, diff = 0;
        for (k = 0; k < ATF_KEPT; k++) {
            mean += o->rr[k];
        }
        for (k = 1; k < ATF_KEPT; k++) {
            diff += abs(o->rr[k] - o->rr[k - 1]);
        }
        mean /= ATF_KEPT;
        diff /= ATF_KEPT - 1;
        o->code = diff > 0.15 * mean ? ATF_CODE : 0;
    }
    return o->code;
}

JNIEXPORT jlong JNICALL Java_com_calnenex_process_SignalProcessor_createBastlineObject(JNIEnv *env, jobject self,
        jint samplingRate) {
    BaselineObject *o = calloc(1, sizeof(BaselineObject));
    o->win = rateOr200(samplingRate);
    o->buf = calloc(o->win, sizeof(int));
    return (jlong) (intptr_t) o;
}

JNIEXPORT void JNICALL Java_com_calnenex_process_SignalProcessor_deleteBastlineObject(JNIEnv *env, jobject self,
        jlong handle) {
    BaselineObject *o = (BaselineObject *) (intptr_t) handle;
    free(o->buf);
    free(o);
}

/*
 * Takes one sample; once a window is in, puts the sample half a window back minus the window's
 * mean into pEcgPointOut[0] and returns 1. Returns 0 while the window fills.
 */
JNIEXPORT jint JNICALL Java_com_calnenex_process_SignalProcessor_deletBastline(JNIEnv *env, jobject self,
        jlong handle, jint nEcgPoint, jintArray pEcgPointOut) {
    BaselineObject *o = (BaselineObject *) (intptr_t) handle;
    jint out;
    int slot = (int) (o->n % o->win);
    o->sum += nEcgPoint - o->buf[slot];
    o->buf[slot] = nEcgPoint;
    o->n++;
    if (o->n < o->win) {
        return 0;
    }
    out = (jint) lround(o->buf[(o->n - 1 - o->win / 2) % o->win] - o->sum / o->win);
    (*env)->SetIntArrayRegion(env, pEcgPointOut, 0, 1, &out);
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_calnenex_process_SignalProcessor_createMotionObject(JNIEnv *env, jobject self,
        jint samplingRate, jint userHeight, jint userWeight, jint userYear) {
    MotionObject *o = calloc(1, sizeof(MotionObject));
    o->rate = samplingRate > 0 ? samplingRate : 25;
    return (jlong) (intptr_t) o;
}

JNIEXPORT void JNICALL Java_com_calnenex_process_SignalProcessor_deleteMotionObject(JNIEnv *env, jobject self,
        jlong handle) {
    free((MotionObject *) (intptr_t) handle);
}

/*
 * Gravity follows the axes with a one-second time constant; the rest is dynamic acceleration,
 * smoothed over a quarter second into an activity level. nReserved gets [0] 1 moving / 0 still
 * (activity above a tenth of gravity), [1] activity, [2] dynamic acceleration, [3..5] gravity.
 */
JNIEXPORT jboolean JNICALL Java_com_calnenex_process_SignalProcessor_accProcessing(JNIEnv *env, jobject self,
        jlong handle, jint ax, jint ay, jint az, jdoubleArray nReserved) {
    MotionObject *o = (MotionObject *) (intptr_t) handle;
    double a[3] = {ax, ay, az}, out[6], dynamic = 0, g = 0, smooth = 4.0 / o->rate;
    int k;
    if (!o->started) {
        o->started = 1;
        for (k = 0; k < 3; k++) {
            o->gravity[k] = a[k];
        }
    }
    for (k = 0; k < 3; k++) {
        o->gravity[k] += (a[k] - o->gravity[k]) / o->rate;
        dynamic += (a[k] - o->gravity[k]) * (a[k] - o->gravity[k]);
        g += o->gravity[k] * o->gravity[k];
    }
    dynamic = sqrt(dynamic);
    o->activity += (dynamic - o->activity) * (smooth < 1 ? smooth : 1);
    out[0] = o->activity > 0.1 * sqrt(g) ? 1 : 0;
    out[1] = o->activity;
    out[2] = dynamic;
    for (k = 0; k < 3; k++) {
        out[3 + k] = o->gravity[k];
    }
    (*env)->SetDoubleArrayRegion(env, nReserved, 0, 6, out);
    return JNI_TRUE;
}
