/*
 * Stand-in for libcocos2dcpp, the native game (C++, not in this repository).
 * Each done* function that ChessMaster declares prints one line with its name and arguments
 * through Java's System.out, so that what reaches the native game can be seen and checked.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *line)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, outId);
    jclass ps = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* Writes the bytes as "[b0,b1,...]" at the end of line. */
static void bytes(JNIEnv *env, jbyteArray arr, char *line, size_t size)
{
    jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    jbyte *b = arr ? (*env)->GetByteArrayElements(env, arr, NULL) : NULL;
    strncat(line, "[", size - strlen(line) - 1);
    for (jsize i = 0; i < n; i++) {
        char num[8];
        snprintf(num, sizeof num, i ? ",%d" : "%d", b[i]);
        strncat(line, num, size - strlen(line) - 1);
    }
    strncat(line, "]", size - strlen(line) - 1);
    if (b)
        (*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);
}

#define ONE_INT(name) \
    JNIEXPORT void JNICALL Java_com_evvolia_chess_wgmf_ChessMaster_##name(JNIEnv *env, jclass c, jint n) \
    { char line[64]; snprintf(line, sizeof line, #name "(%d)", n); say(env, line); }

ONE_INT(doneCountryCode)
ONE_INT(doneLanguageCode)
ONE_INT(doneFreeCharge)
ONE_INT(donePurchase)
ONE_INT(doneMiddleAdLoc)

JNIEXPORT void JNICALL Java_com_evvolia_chess_wgmf_ChessMaster_doneGooPlayWinLose(JNIEnv *env, jclass c, jint win, jint loss)
{
    char line[64];
    snprintf(line, sizeof line, "doneGooPlayWinLose(%d,%d)", win, loss);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_evvolia_chess_wgmf_ChessMaster_doneGamePause(JNIEnv *env, jclass c)
{
    say(env, "doneGamePause()");
}

JNIEXPORT void JNICALL Java_com_evvolia_chess_wgmf_ChessMaster_doneGooPlayMessage(JNIEnv *env, jclass c, jbyteArray msg)
{
    char line[256] = "doneGooPlayMessage(";
    bytes(env, msg, line, sizeof line);
    strncat(line, ")", sizeof line - strlen(line) - 1);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_evvolia_chess_wgmf_ChessMaster_doneGooPlayOtherScore(JNIEnv *env, jclass c, jbyteArray msg, jint win, jint loss)
{
    char line[256] = "doneGooPlayOtherScore(";
    char tail[32];
    bytes(env, msg, line, sizeof line);
    snprintf(tail, sizeof tail, ",%d,%d)", win, loss);
    strncat(line, tail, sizeof line - strlen(line) - 1);
    say(env, line);
}
