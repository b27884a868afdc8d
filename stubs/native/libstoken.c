/* Stand-in for the native stoken (RSA SecurID software token) library that App.onCreate loads.
 * Nothing in the app calls into it, so it is an empty library. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
