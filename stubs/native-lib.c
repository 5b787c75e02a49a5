/*
 * Stand-in for the app's native library, native-lib, built for the host JVM so that the app runs
 * under Robolectric. It holds none of the app's own strings: each function returns the Java system
 * property named after it (native-lib.flexi, native-lib.appfour), or null when that is unset, so
 * that a run or a test points the downloads at a server on this machine.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(
            env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(
            env, system, getProperty, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jstring JNICALL Java_com_project_aio_FlexiActivity_flexi(JNIEnv *env, jclass type) {
    return property(env, "native-lib.flexi");
}

JNIEXPORT jstring JNICALL Java_com_project_aio_ParadoxActivity_appfour(JNIEnv *env, jclass type) {
    return property(env, "native-lib.appfour");
}
