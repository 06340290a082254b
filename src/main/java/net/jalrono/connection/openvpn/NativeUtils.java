/*
 * Loads the opvpnutil native library, plus jbcrypto on API level 16 only, and declares the native
 * calls it provides.
 */
package net.jalrono.connection.openvpn;

import android.os.Build;

public class NativeUtils {
    public static native String getNativeAPI();

    static native void jniclose(int fdint);

    static {
        System.loadLibrary("opvpnutil");
        if (Build.VERSION.SDK_INT == 16) {
            System.loadLibrary("jbcrypto");
        }
    }
}
