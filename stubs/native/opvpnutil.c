/*
 * Stand-in for libopvpnutil, the JNI library of net.jalrono.connection.openvpn.NativeUtils:
 * getNativeAPI names this machine's ABI (uname's machine, e.g. "x86_64", the suffix of the asset
 * pie_openvpn.<abi> that build/prepare.sh builds), jniclose closes a descriptor.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_net_jalrono_connection_openvpn_NativeUtils_getNativeAPI(JNIEnv *env, jclass cls)
{
    struct utsname name;
    if (uname(&name) != 0) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, name.machine);
}

JNIEXPORT void JNICALL Java_net_jalrono_connection_openvpn_NativeUtils_jniclose(JNIEnv *env, jclass cls, jint fd)
{
    if (close(fd) != 0) {
        perror("jniclose");
    }
}
