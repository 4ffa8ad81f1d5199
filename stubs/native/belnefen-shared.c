/*
 * Stand-in for libbelnefen-shared.so, the maker's DSP engine behind com.belnefen.library.belnefenCore.
 * The engine itself is not rebuilt here. This keeps the contract the Java side relies on: every
 * setter stores its value and the matching getter returns it, a factory preset loads its curve,
 * pre-SRC decimates by plain averaging, and the frame calls return byte counts. The effects (DCT,
 * GEQ, cross-feed, fade-in, gain) pass the audio through unchanged.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    pthread_mutex_t lock;
    int released;
    float inFs;
    int preSrc, decimation;
    int dct, dctMode, dctLevel, gainLevel;
    int crossFeedLevel;
    float crossFeedHighCutFc, fadeIn;
    int geq;
    float geqPreGain, geqLevel[10];
    double offsetUsec;
    long long framesConsumed;
} Engine;

/* Factory curves {pre-gain, 10 bands}, as in EqualizerPresets, for the ids applyEqPreset passes. */
static const struct { int id; float curve[11]; } presets[] = {
    {7, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
    {3, {0, 2.8f, 2.3f, 1.7f, 1.5f, -1, -1, 0, 1.4f, 2.1f, 2.3f}},
    {9, {0, 2.5f, 1.7f, 0.8f, 1.4f, -1, -1, 0, 0.8f, 1.8f, 2.3f}},
    {14, {0, -1, -0.8f, -0.1f, 1.2f, 2.4f, 2.4f, 1.2f, 0, -0.8f, -1}},
    {16, {0, 3.2f, 2.5f, 1.8f, 0.9f, -0.4f, -0.7f, 0.3f, 1.5f, 2.2f, 2.7f}},
    {1, {0, 3.5f, 2.6f, 2.2f, 1.5f, 0.7f, 0, 0, 0, 0, 0}},
    {19, {0, 0, 0, 0, 0, 0, 0.7f, 1.5f, 2.2f, 2.6f, 3.4f}},
    {20, {0, 0, 0, 0, 0, 0, -0.9f, -1.8f, -2.4f, -2.8f, -3.6f}},
    {2, {0, 0, 0, 0, 0, 0, 0, 3.5f, 2.6f, 2.2f, 1.5f}},
};

#define ENGINE(h) ((Engine *) (intptr_t) (h))
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_belnefen_library_belnefenCore_##name

static int decimation(Engine *e) {
    return e->preSrc && e->decimation > 1 ? e->decimation : 1;
}

FN(jlong, libraryInit)(JNIEnv *env, jobject self, jint bufLen) {
    Engine *e = calloc(1, sizeof(Engine));
    pthread_mutex_init(&e->lock, NULL);
    e->preSrc = 1;
    e->decimation = 4;
    e->dctLevel = 10;
    e->gainLevel = 7;
    e->crossFeedLevel = 10;
    return (jlong) (intptr_t) e;
}

/* The decoder thread is interrupted, not joined, before this call, so the state is only marked
 * released: a frame call still under way finishes on valid memory and later ones write nothing. */
FN(void, libraryRelease)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = ENGINE(h);
    pthread_mutex_lock(&e->lock);
    e->released = 1;
    pthread_mutex_unlock(&e->lock);
}

FN(jfloat, sessionInitWithFormat)(JNIEnv *env, jobject self, jlong h, jfloat inFs, jint bits, jint mode) {
    Engine *e = ENGINE(h);
    pthread_mutex_lock(&e->lock);
    e->inFs = inFs;
    e->offsetUsec = 0;
    e->framesConsumed = 0;
    float fsD = inFs / decimation(e);
    pthread_mutex_unlock(&e->lock);
    return fsD;
}

FN(void, sessionReset)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = ENGINE(h);
    pthread_mutex_lock(&e->lock);
    e->offsetUsec = 0;
    e->framesConsumed = 0;
    pthread_mutex_unlock(&e->lock);
}

FN(void, sessionResetWithOffset)(JNIEnv *env, jobject self, jlong h, jfloat usec) {
    Engine *e = ENGINE(h);
    pthread_mutex_lock(&e->lock);
    e->offsetUsec = usec;
    e->framesConsumed = 0;
    pthread_mutex_unlock(&e->lock);
}

FN(jfloat, getFsD)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = ENGINE(h);
    return e->inFs / decimation(e);
}

FN(jfloat, getSampleTimeUsec)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = ENGINE(h);
    pthread_mutex_lock(&e->lock);
    double t = e->offsetUsec + (e->inFs > 0 ? e->framesConsumed * 1e6 / e->inFs : 0);
    pthread_mutex_unlock(&e->lock);
    return (jfloat) t;
}

/* Reads stereo frame i of 16-bit (bytes = 2) or packed 24-bit (bytes = 3) little-endian PCM into
 * [-1, 1]. */
static void readFrame(const jbyte *in, int bytes, long i, float out[2]) {
    for (int c = 0; c < 2; c++) {
        const unsigned char *p = (const unsigned char *) in + (i * 2 + c) * bytes;
        int32_t v = bytes == 2 ? (int16_t) (p[0] | p[1] << 8)
                               : ((int32_t) ((uint32_t) p[0] << 8 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 24)) >> 8;
        out[c] = (float) v / (bytes == 2 ? 32768.0f : 8388608.0f);
    }
}

/* Averages each group of `decimation` input frames into one output frame; writes 16-bit PCM in
 * place when pcm is set, else floats. Returns the number of output frames. */
static int process(Engine *e, jbyte *in, int bytes, jint numLoop, jbyte *pcm, jfloat *floats) {
    pthread_mutex_lock(&e->lock);
    int d = decimation(e), outFrames = 0;
    if (!e->released) {
        outFrames = numLoop / d;
        for (int o = 0; o < outFrames; o++) {
            float sum[2] = {0, 0}, f[2];
            for (int k = 0; k < d; k++) {
                readFrame(in, bytes, (long) o * d + k, f);
                sum[0] += f[0];
                sum[1] += f[1];
            }
            for (int c = 0; c < 2; c++) {
                float v = sum[c] / d;
                if (pcm) {
                    int s = (int) (v * 32768.0f);
                    s = s > 32767 ? 32767 : s < -32768 ? -32768 : s;
                    pcm[(o * 2 + c) * 2] = (jbyte) (s & 0xff);
                    pcm[(o * 2 + c) * 2 + 1] = (jbyte) ((s >> 8) & 0xff);
                } else {
                    floats[o * 2 + c] = v;
                }
            }
        }
        e->framesConsumed += numLoop;
    }
    pthread_mutex_unlock(&e->lock);
    return outFrames;
}

FN(jint, frameProci16)(JNIEnv *env, jobject self, jlong h, jbyteArray input, jint numLoop) {
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    int frames = process(ENGINE(h), in, 2, numLoop, in, NULL);
    (*env)->ReleaseByteArrayElements(env, input, in, 0);
    return frames * 4;
}

static jint toFloat(JNIEnv *env, jlong h, jbyteArray input, jfloatArray output, jint numLoop, int bytes) {
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jfloat *out = (*env)->GetFloatArrayElements(env, output, NULL);
    int frames = process(ENGINE(h), in, bytes, numLoop, NULL, out);
    (*env)->ReleaseFloatArrayElements(env, output, out, 0);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return frames * 2 * 4;
}

FN(jint, frameProci16toF32)(JNIEnv *env, jobject self, jlong h, jbyteArray in, jfloatArray out, jint n) {
    return toFloat(env, h, in, out, n, 2);
}

FN(jint, frameProci24toF32)(JNIEnv *env, jobject self, jlong h, jbyteArray in, jfloatArray out, jint n) {
    return toFloat(env, h, in, out, n, 3);
}

FN(jboolean, getEnableDCT)(JNIEnv *env, jobject self, jlong h) { return (jboolean) ENGINE(h)->dct; }
FN(void, setEnableDCT)(JNIEnv *env, jobject self, jlong h, jboolean on) { ENGINE(h)->dct = on; }
FN(jint, getDctMode)(JNIEnv *env, jobject self, jlong h) { return ENGINE(h)->dctMode; }
FN(jint, getDctLevel)(JNIEnv *env, jobject self, jlong h) { return ENGINE(h)->dctLevel; }

FN(void, setDctParams)(JNIEnv *env, jobject self, jlong h, jint level, jint mode) {
    ENGINE(h)->dctLevel = level;
    ENGINE(h)->dctMode = mode;
}

FN(jboolean, getEnablePreSRC)(JNIEnv *env, jobject self, jlong h) { return (jboolean) ENGINE(h)->preSrc; }
FN(void, setEnablePreSRC)(JNIEnv *env, jobject self, jlong h, jboolean on) { ENGINE(h)->preSrc = on; }
FN(void, setSrcDecimation)(JNIEnv *env, jobject self, jlong h, jint m) { ENGINE(h)->decimation = m; }
FN(void, setEnableGEQ)(JNIEnv *env, jobject self, jlong h, jboolean on) { ENGINE(h)->geq = on; }

FN(jfloat, getGeqLevel)(JNIEnv *env, jobject self, jlong h, jint band) {
    return band >= 0 && band < 10 ? ENGINE(h)->geqLevel[band] : 0;
}

FN(void, updateGeqLevel)(JNIEnv *env, jobject self, jlong h, jint band, jfloat dB) {
    if (band >= 0 && band < 10) ENGINE(h)->geqLevel[band] = dB;
}

FN(jfloat, setGeqFactoryPreset)(JNIEnv *env, jobject self, jlong h, jint id) {
    Engine *e = ENGINE(h);
    for (size_t p = 0; p < sizeof presets / sizeof presets[0]; p++) {
        if (presets[p].id == id) {
            e->geqPreGain = presets[p].curve[0];
            for (int b = 0; b < 10; b++) e->geqLevel[b] = presets[p].curve[b + 1];
        }
    }
    return e->geqPreGain;
}

FN(jfloat, getGeqPreGaindB)(JNIEnv *env, jobject self, jlong h) { return ENGINE(h)->geqPreGain; }
FN(void, setGeqPreGaindB)(JNIEnv *env, jobject self, jlong h, jfloat dB) { ENGINE(h)->geqPreGain = dB; }
FN(void, enableFadeIn)(JNIEnv *env, jobject self, jlong h, jfloat tc) { ENGINE(h)->fadeIn = tc; }
FN(void, setOutGainLevel)(JNIEnv *env, jobject self, jlong h, jint level) { ENGINE(h)->gainLevel = level; }
FN(jfloat, getGainLevel)(JNIEnv *env, jobject self, jlong h) { return (jfloat) ENGINE(h)->gainLevel; }
FN(void, setCrossFeedHighCutFc)(JNIEnv *env, jobject self, jlong h, jfloat fc) { ENGINE(h)->crossFeedHighCutFc = fc; }
FN(void, setCrossFeedLevel)(JNIEnv *env, jobject self, jlong h, jint level) { ENGINE(h)->crossFeedLevel = level; }
