/*
 * Stand-in for the native plug-in that drives PelriviaWebView and PelriviaTabs (a host that can't be had): the
 * Java classes' native callbacks, each printing what it receives, with the peer handle it was made for, through
 * System.out.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void print(JNIEnv *env, jobject self, const char *call, const char *args) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID peerField = (*env)->GetFieldID(env, cls, "peer", "J");
    jlong peer = (*env)->GetLongField(env, self, peerField);
    jclass nameCls = (*env)->FindClass(env, "java/lang/Class");
    jstring name = (*env)->CallObjectMethod(env, cls, (*env)->GetMethodID(env, nameCls, "getSimpleName", "()Ljava/lang/String;"));
    const char *simple = (*env)->GetStringUTFChars(env, name, NULL);
    size_t size = strlen(simple) + strlen(call) + strlen(args) + 64;
    char *line = malloc(size);
    snprintf(line, size, "native %s[%lld].%s(%s)", simple, (long long) peer, call, args);
    (*env)->ReleaseStringUTFChars(env, name, simple);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, out);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, line));
    free(line);
}

/* Prints a call whose one argument is a string. */
static void printText(JNIEnv *env, jobject self, const char *call, jstring text) {
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
    print(env, self, call, chars);
    if (text) (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* Prints a call of an int and a string, or of two ints and a string. */
static void printInts(JNIEnv *env, jobject self, const char *call, int n, jint a, jint b, jstring text) {
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
    size_t size = strlen(chars) + 64;
    char *args = malloc(size);
    if (n == 1) snprintf(args, size, "%d, %s", a, chars);
    else snprintf(args, size, "%d, %d, %s", a, b, chars);
    print(env, self, call, args);
    free(args);
    if (text) (*env)->ReleaseStringUTFChars(env, text, chars);
}

#define WEB(name) JNIEXPORT void JNICALL Java_com_pelrivia_android_PelriviaWebView_##name
#define TABS(name) JNIEXPORT void JNICALL Java_com_pelrivia_android_PelriviaTabs_##name

WEB(Log)(JNIEnv *env, jobject self, jstring msg) { printText(env, self, "Log", msg); }
WEB(OnEvaluateJavascriptResult)(JNIEnv *env, jobject self, jstring result) { printText(env, self, "OnEvaluateJavascriptResult", result); }
WEB(OnHtmlLoaded)(JNIEnv *env, jobject self) { print(env, self, "OnHtmlLoaded", ""); }
WEB(OnHtmlLoadedTracked)(JNIEnv *env, jobject self, jint syncRequests, jstring environment) {
    printInts(env, self, "OnHtmlLoadedTracked", 1, syncRequests, 0, environment);
}
WEB(OnCPUUsageTracked)(JNIEnv *env, jobject self, jint slowFrames, jint totalBlockedMs, jstring environment) {
    printInts(env, self, "OnCPUUsageTracked", 2, slowFrames, totalBlockedMs, environment);
}
WEB(OnClicked)(JNIEnv *env, jobject self, jstring url) { printText(env, self, "OnClicked", url); }
WEB(OnCrashed)(JNIEnv *env, jobject self) { print(env, self, "OnCrashed", ""); }
WEB(OnReceivedError)(JNIEnv *env, jobject self, jint code, jstring message) { printInts(env, self, "OnReceivedError", 1, code, 0, message); }
WEB(OnJavaScriptMessage)(JNIEnv *env, jobject self, jstring message) { printText(env, self, "OnJavaScriptMessage", message); }

TABS(OnReceivedError)(JNIEnv *env, jobject self, jstring error) { printText(env, self, "OnReceivedError", error); }
TABS(OnBrowserOpened)(JNIEnv *env, jobject self) { print(env, self, "OnBrowserOpened", ""); }
TABS(OnBrowserFinishedLoading)(JNIEnv *env, jobject self, jstring url) { printText(env, self, "OnBrowserFinishedLoading", url); }
TABS(OnBrowserClosed)(JNIEnv *env, jobject self) { print(env, self, "OnBrowserClosed", ""); }
