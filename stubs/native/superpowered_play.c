/*
 * Stand-in for libSuperpoweredPlay, the native side of MusicPlay (Superpowered's audio analysis can't be had).
 * GetBPM(path) reads a PCM WAV file and answers {tempo in beats per minute, first beat of the grid in ms},
 * found from the autocorrelation of the file's onset envelope; a file that can't be read, isn't a PCM WAV or
 * has no beat answers {0, 0}, which is no tempo.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HOPS_PER_SECOND 200
#define MIN_BPM 70.0
#define MAX_BPM 180.0

static unsigned le(const unsigned char *p, int n) {
    unsigned v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | p[i];
    return v;
}

/* One sample of the data chunk as a value in [-1, 1]. */
static double sample(const unsigned char *p, int format, int bits) {
    if (format == 3 && bits == 32) { float f; memcpy(&f, p, 4); return f; }
    if (bits == 8) return (p[0] - 128) / 128.0;
    int v = (int) le(p, bits / 8) << (32 - bits);
    return v / 2147483648.0;
}

/* Fills result with {bpm, beat grid start ms}; returns 0 when the file gives no tempo. */
static int analyse(const char *path, float result[2]) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    unsigned char head[12], chunk[8], fmt[16];
    int format = 0, channels = 0, bits = 0, ok = 0;
    unsigned rate = 0, size = 0;
    if (fread(head, 1, 12, f) == 12 && !memcmp(head, "RIFF", 4) && !memcmp(head + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, f) == 8) {
            size = le(chunk + 4, 4);
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
                format = le(fmt, 2); channels = le(fmt + 2, 2); rate = le(fmt + 4, 4); bits = le(fmt + 14, 2);
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4)) {
                ok = format && channels > 0 && rate > 0 && (bits == 8 || bits == 16 || bits == 24 || bits == 32)
                     && (format == 1 || (format == 3 && bits == 32));
                break;
            } else fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    if (!ok) { fclose(f); return 0; }
    int frameBytes = channels * bits / 8;
    long frames = size / frameBytes;
    int hop = rate / HOPS_PER_SECOND;
    long hops = frames / hop;
    double *energy = calloc(hops + 1, sizeof(double));
    unsigned char *buffer = malloc((size_t) hop * frameBytes);
    for (long h = 0; h < hops && fread(buffer, frameBytes, hop, f) == (size_t) hop; h++)
        for (int i = 0; i < hop; i++) {
            double mono = 0;
            for (int c = 0; c < channels; c++) mono += sample(buffer + i * frameBytes + c * bits / 8, format, bits);
            mono /= channels;
            energy[h] += mono * mono;
        }
    fclose(f);
    free(buffer);

    /* onsets: the rises of the energy from one hop to the next */
    double *onset = calloc(hops + 1, sizeof(double));
    for (long h = 1; h < hops; h++) onset[h] = energy[h] > energy[h - 1] ? energy[h] - energy[h - 1] : 0;
    free(energy);

    int minLag = (int) (60.0 * HOPS_PER_SECOND / MAX_BPM), maxLag = (int) (60.0 * HOPS_PER_SECOND / MIN_BPM) + 1;
    if (hops < 2L * maxLag) { free(onset); return 0; }
    double *score = calloc(maxLag + 2, sizeof(double)), best = 0;
    for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
        for (long h = 0; h + lag < hops; h++) score[lag] += onset[h] * onset[h + lag];
        if (lag >= minLag && lag <= maxLag && score[lag] > best) best = score[lag];
    }
    int found = 0;
    if (best > 0) {
        /* the shortest lag that scores nearly as well as the best one, so that a tempo is not halved */
        int lag = minLag;
        while (lag < maxLag && (score[lag] < 0.9 * best || score[lag] < score[lag - 1] || score[lag] < score[lag + 1])) lag++;
        double a = score[lag - 1], b = score[lag], c = score[lag + 1], d = a - 2 * b + c;
        double exact = lag + (d != 0 ? 0.5 * (a - c) / d : 0);
        double phaseBest = -1;
        int phase = 0;
        for (int p = 0; p < lag; p++) {
            double sum = 0;
            for (double h = p; h < hops; h += exact) sum += onset[(long) (h + 0.5) < hops ? (long) (h + 0.5) : hops - 1];
            if (sum > phaseBest) { phaseBest = sum; phase = p; }
        }
        result[0] = (float) (60.0 * HOPS_PER_SECOND / exact);
        result[1] = (float) (phase * 1000.0 / HOPS_PER_SECOND);
        found = 1;
    }
    free(score);
    free(onset);
    return found;
}

JNIEXPORT jfloatArray JNICALL Java_com_tormenex_superpowered_MusicPlay_GetBPM(JNIEnv *env, jclass cls, jstring path) {
    float result[2] = {0, 0};
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (!analyse(file, result)) result[0] = result[1] = 0;
    (*env)->ReleaseStringUTFChars(env, path, file);
    jfloatArray array = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, array, 0, 2, result);
    return array;
}
