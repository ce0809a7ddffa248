/*
 * Stand-in for the native SuperPowered audio library ("SuperPoweredSDK") that
 * mobi.evraren.err.player.SuperPoweredMediaPlayer loads. It decodes and plays nothing: open reports
 * prepared (0) when the file exists and an error (1) when it does not, through the registered
 * callback; play, pause, seek and tempo keep a position clock that nGetPositionInMillis reads. The
 * duration is worked out from the size and the first MPEG Layer III frame header of the file (0
 * when there is none); seek takes a fraction of it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject callback;
static double base_millis;
static double started_at;
static int playing;
static float tempo = 1.0f;
static double duration_millis;

/* Kilobits per second by bitrate index, for MPEG-1 and for MPEG-2/2.5 Layer III. */
static const int BITRATES[2][15] = {
    {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

/* The length of the audio after an ID3v2 tag, at the bitrate of the first frame header. */
static double mp3_duration(FILE *f) {
    unsigned char h[10];
    long start = 0, size;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    if (fread(h, 1, 10, f) == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
        start = 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f));
    }
    fseek(f, start, SEEK_SET);
    if (fread(h, 1, 4, f) != 4 || h[0] != 0xff || (h[1] & 0xe0) != 0xe0 || (h[1] & 0x06) != 0x02
        || (h[2] >> 4) == 0 || (h[2] >> 4) == 15) {
        return 0;
    }
    int kbps = BITRATES[(h[1] & 0x18) == 0x18 ? 0 : 1][h[2] >> 4];
    return (size - start) * 8.0 / kbps;
}

static double now_millis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1000000.0;
}

/* Folds the running time into base_millis; the caller holds the lock. */
static void settle(void) {
    if (playing) {
        double now = now_millis();
        base_millis += (now - started_at) * tempo;
        started_at = now;
    }
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_mobi_evraren_err_player_SuperPoweredMediaPlayer_##name

NATIVE(void, nInit)(JNIEnv *env, jobject self, jint samplerate, jint buffersize) {
}

NATIVE(void, nSetCallback)(JNIEnv *env, jobject self, jobject cb) {
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
    }
    callback = cb == NULL ? NULL : (*env)->NewGlobalRef(env, cb);
}

NATIVE(void, nOpen)(JNIEnv *env, jobject self, jstring path) {
    const char *file = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = file == NULL ? NULL : fopen(file, "rb");
    int result = f != NULL ? 0 : 1;
    double duration = 0;
    if (f != NULL) {
        duration = mp3_duration(f);
        fclose(f);
    }
    if (file != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, file);
    }
    pthread_mutex_lock(&lock);
    playing = 0;
    base_millis = 0;
    duration_millis = duration;
    pthread_mutex_unlock(&lock);
    if (callback != NULL) {
        jclass type = (*env)->GetObjectClass(env, callback);
        jmethodID method = (*env)->GetMethodID(env, type, "onPlayerEventCallback", "(I)V");
        (*env)->CallVoidMethod(env, callback, method, result);
    }
}

NATIVE(void, nPlay)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (!playing) {
        playing = 1;
        started_at = now_millis();
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, nPause)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    settle();
    playing = 0;
    pthread_mutex_unlock(&lock);
}

NATIVE(void, nSeek)(JNIEnv *env, jobject self, jdouble fraction) {
    pthread_mutex_lock(&lock);
    if (duration_millis > 0) {
        base_millis = fraction * duration_millis;
    }
    started_at = now_millis();
    pthread_mutex_unlock(&lock);
}

NATIVE(void, nSetTempo)(JNIEnv *env, jobject self, jfloat value) {
    pthread_mutex_lock(&lock);
    settle();
    tempo = value;
    pthread_mutex_unlock(&lock);
}

NATIVE(jint, nGetPositionInMillis)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    settle();
    jint position = (jint) base_millis;
    pthread_mutex_unlock(&lock);
    return position;
}

NATIVE(jint, nGetDurationInMillis)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jint duration = (jint) duration_millis;
    pthread_mutex_unlock(&lock);
    return duration;
}

NATIVE(void, nOnForeground)(JNIEnv *env, jobject self) {
}

NATIVE(void, nOnBackground)(JNIEnv *env, jobject self) {
}

NATIVE(void, nDestroy)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = 0;
    base_millis = 0;
    pthread_mutex_unlock(&lock);
}
