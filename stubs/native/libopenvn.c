/*
 * Stand-in for the native library openvn (app.dalnelia.tools.Openvn), which is not part of this
 * project. b(i) gives the URL of the web service: here the web-service stand-in
 * (stubs/java/stubs/webservice), read from system property dalnelia.webservice, else environment
 * variable DALNELIA_WEBSERVICE, else http://127.0.0.1/ (this machine); every index gives the same
 * URL. a(s) decodes nothing: the stand-in's Settings are plain JSON, so it returns its input.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_app_dalnelia_tools_Openvn_b(JNIEnv *env, jclass cls, jint index) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject url = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "dalnelia.webservice"));
    if (url != NULL && (*env)->GetStringUTFLength(env, url) > 0)
        return url;
    const char *value = getenv("DALNELIA_WEBSERVICE");
    return (*env)->NewStringUTF(env, value != NULL && *value ? value : "http://127.0.0.1/");
}

JNIEXPORT jstring JNICALL Java_app_dalnelia_tools_Openvn_a(JNIEnv *env, jclass cls, jstring text) {
    return text;
}
