/*
 * Stand-in for libsacwhisper (whisper.cpp behind the app's JNI bridge), which is not to be had
 * here. iniciar opens the model file; transcrever reads text spelled in the samples: each
 * sample whose value times 256 rounds to a byte from 1 to 255 gives that byte, in order (UTF-8).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL Java_br_sac_vigia_Whisper_iniciar(JNIEnv *env, jclass cls, jstring caminho) {
    const char *c = (*env)->GetStringUTFChars(env, caminho, NULL);
    FILE *f = fopen(c, "rb");
    (*env)->ReleaseStringUTFChars(env, caminho, c);
    return (jlong) (intptr_t) f;
}

JNIEXPORT jbyteArray JNICALL Java_br_sac_vigia_Whisper_transcrever(JNIEnv *env, jclass cls,
        jlong ctx, jfloatArray pcm, jstring prompt, jint threads) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    jfloat *a = (*env)->GetFloatArrayElements(env, pcm, NULL);
    jbyte *texto = malloc(n > 0 ? n : 1);
    jsize t = 0;
    for (jsize i = 0; i < n; i++) {
        long b = lroundf(a[i] * 256);
        if (b >= 1 && b <= 255) texto[t++] = (jbyte) b;
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, a, JNI_ABORT);
    jbyteArray r = (*env)->NewByteArray(env, t);
    (*env)->SetByteArrayRegion(env, r, 0, t, texto);
    free(texto);
    return r;
}
