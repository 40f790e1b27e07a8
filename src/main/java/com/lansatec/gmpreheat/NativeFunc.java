/*
 * Loads the native library gmrclib on first use and declares three native string-returning
 * functions.
 */
package com.lansatec.gmpreheat;

public class NativeFunc {
    static {
        System.loadLibrary("gmrclib");
    }

    public static native String invokeNativeFunction();
    public static native String invokeNativeFunctionAD();
    public static native String invokeNativeFunctionC();
}
