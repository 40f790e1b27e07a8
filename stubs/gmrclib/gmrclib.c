/*
 * Stand-in for the native library gmrclib, which is not part of this repository.
 * It gives NativeFunc's three functions values of its own: they are NOT the app's
 * real command key, adapter id or registration key, and nothing here recovers them.
 * Commands in src/main/assets/elmcom.db are encrypted under this stand-in's key, and
 * the Wi-Fi adapter stand-in (stubs/adapter) answers at@1 with this stand-in's id.
 */
#include <jni.h>

/* Key for the DES-encrypted commands (CryptoUtil needs at least 8 bytes). */
JNIEXPORT jstring JNICALL Java_com_lansatec_gmpreheat_NativeFunc_invokeNativeFunction(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in command key");
}

/* Id that a supported adapter's reply to at@1 must contain (compared in lower case). */
JNIEXPORT jstring JNICALL Java_com_lansatec_gmpreheat_NativeFunc_invokeNativeFunctionAD(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "obdstub");
}

/* Key under which a registration code is checked; no code is made for it. */
JNIEXPORT jstring JNICALL Java_com_lansatec_gmpreheat_NativeFunc_invokeNativeFunctionC(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in registration key");
}
