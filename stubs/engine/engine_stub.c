/*
 * Stand-in for the engine's native side (outside code): the engine plugin defines the routers'
 * two native event functions. These forward each event to engine.EngineEvents, which records and
 * logs it. Built by the Maven build into target/native/libengine_stub.so.
 */
#include <jni.h>

static void forward(JNIEnv *env, const char *name, const char *sig, jboolean withCode, jint code, jstring text) {
    jclass events = (*env)->FindClass(env, "engine/EngineEvents");
    if (events == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, events, name, sig);
    if (method == NULL) return;
    if (withCode) (*env)->CallStaticVoidMethod(env, events, method, code, text);
    else (*env)->CallStaticVoidMethod(env, events, method, text);
}

JNIEXPORT void JNICALL
Java_com_taptap_sdk_achievement_internal_ue_TapAchievementUERouter_nativeOnAchievementEvent(
        JNIEnv *env, jclass router, jstring resultJson) {
    forward(env, "onAchievementEvent", "(Ljava/lang/String;)V", JNI_FALSE, 0, resultJson);
}

JNIEXPORT void JNICALL
Java_com_taptap_sdk_compliance_internal_ue_TapComplianceUERouter_nativeOnComplianceEvent(
        JNIEnv *env, jclass router, jint code, jstring payload) {
    forward(env, "onComplianceEvent", "(ILjava/lang/String;)V", JNI_TRUE, code, payload);
}
