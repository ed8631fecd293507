/*
 * Replacement for libtmfe30, the speech front end behind cn.zalravan.libtmfe.test.JNI, which
 * can't be had. It detects speech by energy over the 8 kHz PCM16 samples given to mfeSendData,
 * in 20 ms frames: speech starts after 3 loud frames in a row (mfeDetect 1 from then on) and ends
 * after 30 quiet frames in a row (mfeDetect 2, once). mfeGetCallbackData hands out the buffered
 * speech as 8-bit PCM, the signed high byte of each sample: like the real front end it hands out
 * less than it takes in, so what one read of samples brings in fits in one fetch of as many bytes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 160                /* 20 ms at 8 kHz */
#define LOUD_ENERGY 250000LL     /* mean square of a frame, about -36 dBFS */
#define START_FRAMES 3
#define END_FRAMES 30
#define MAX_SAMPLES (8000 * 60)  /* at most a minute of speech is buffered */

enum { WAITING, SPEAKING, ENDED, DONE };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static short *speech;            /* buffered speech not yet handed out */
static int speech_len;
static short frame[FRAME];       /* samples of the frame being filled */
static int frame_len;
static short pending[FRAME * START_FRAMES]; /* loud frames before the start is confirmed */
static int pending_len;
static int state, loud, quiet, told; /* told: speech start was reported */

static void reset(void) {
    speech_len = frame_len = pending_len = 0;
    state = WAITING;
    loud = quiet = told = 0;
}

static jint locked_reset(void) {
    pthread_mutex_lock(&lock);
    reset();
    pthread_mutex_unlock(&lock);
    return 0;
}

static void keep(const short *s, int n) {
    if (speech_len + n > MAX_SAMPLES)
        n = MAX_SAMPLES - speech_len;
    memcpy(speech + speech_len, s, n * sizeof(short));
    speech_len += n;
}

static void end_frame(void) {
    long long energy = 0;
    for (int i = 0; i < FRAME; i++)
        energy += (long long) frame[i] * frame[i];
    int is_loud = energy / FRAME > LOUD_ENERGY;
    if (state == WAITING) {
        if (!is_loud) {
            loud = pending_len = 0;
            return;
        }
        memcpy(pending + pending_len, frame, sizeof frame);
        pending_len += FRAME;
        if (++loud == START_FRAMES) {
            keep(pending, pending_len);
            state = SPEAKING;
        }
    } else if (state == SPEAKING) {
        keep(frame, FRAME);
        quiet = is_loud ? 0 : quiet + 1;
        if (quiet == END_FRAMES)
            state = ENDED;
    }
}

JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeInit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (speech == NULL)
        speech = malloc(MAX_SAMPLES * sizeof(short));
    reset();
    pthread_mutex_unlock(&lock);
    return speech == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeOpen(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeStart(JNIEnv *env, jobject self) {
    return locked_reset();
}

JNIEXPORT void JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeSendData(JNIEnv *env, jobject self,
        jshortArray data, jint length) {
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < length && speech != NULL; i++) {
        frame[frame_len++] = samples[i];
        if (frame_len == FRAME) {
            end_frame();
            frame_len = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
}

/* 0 before speech and after its end was told, 1 while speaking, 2 once when it ends; a start
 * is always told before its end, even when both came in one batch of samples. */
JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeDetect(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int result = 0;
    if (state == SPEAKING || (state == ENDED && !told)) {
        result = 1;
        told = 1;
    } else if (state == ENDED) {
        result = 2;
        state = DONE;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Moves up to length samples of buffered speech into data, a byte each; returns the bytes
 * written. */
JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeGetCallbackData(JNIEnv *env, jobject self,
        jbyteArray data, jint length) {
    pthread_mutex_lock(&lock);
    int n = speech_len < length ? speech_len : length;
    jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
    for (int i = 0; i < n; i++)
        out[i] = (jbyte) (speech[i] >> 8);
    (*env)->ReleaseByteArrayElements(env, data, out, 0);
    memmove(speech, speech + n, (speech_len - n) * sizeof(short));
    speech_len -= n;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeStop(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeClose(JNIEnv *env, jobject self) {
    return locked_reset();
}

JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeExit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    free(speech);
    speech = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}
