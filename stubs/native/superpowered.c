/*
 * Stand-in for the native SuperPowered audio library ("SuperPoweredSDK") that
 * mobi.evraren.err.player.SuperPoweredMediaPlayer loads. It decodes and plays nothing: open reports
 * prepared (0) when the file exists and an error (1) when it does not, through the registered
 * callback; play, pause, seek and tempo keep a position clock that nGetPositionInMillis reads.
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
    if (f != NULL) {
        fclose(f);
    }
    if (file != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, file);
    }
    pthread_mutex_lock(&lock);
    playing = 0;
    base_millis = 0;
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

NATIVE(void, nSeek)(JNIEnv *env, jobject self, jdouble millis) {
    pthread_mutex_lock(&lock);
    base_millis = millis;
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
    return 0;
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
