/* Stand-in for the native openconnect library that App.onCreate loads. It holds no engine: the
 * Cisco service drives the Java stand-in openconnect.OpenConnectEngine (stubs/java). */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
