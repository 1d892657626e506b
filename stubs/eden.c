/*
 * Stand-in for the game engine "eden" (the host, not rebuilt here). It exports every native method
 * that the Java layer declares and makes none of the game: each call logs its name and arguments
 * through android.util.Log with the tag "eden".
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

/* sig has one letter an argument: I int, J long, Z boolean, L object. */
static void logCall(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray args = (*env)->NewObjectArray(env, (jsize) strlen(sig), objectClass, NULL);
    va_list ap;
    va_start(ap, sig);
    for (jsize i = 0; sig[i]; i++) {
        jobject value;
        if (sig[i] == 'L') {
            value = va_arg(ap, jobject);
        } else {
            const char *box = sig[i] == 'I' ? "java/lang/Integer" : sig[i] == 'J' ? "java/lang/Long" : "java/lang/Boolean";
            const char *valueOf = sig[i] == 'I' ? "(I)Ljava/lang/Integer;" : sig[i] == 'J' ? "(J)Ljava/lang/Long;" : "(Z)Ljava/lang/Boolean;";
            jclass boxClass = (*env)->FindClass(env, box);
            jmethodID method = (*env)->GetStaticMethodID(env, boxClass, "valueOf", valueOf);
            value = sig[i] == 'J' ? (*env)->CallStaticObjectMethod(env, boxClass, method, va_arg(ap, jlong))
                                  : (*env)->CallStaticObjectMethod(env, boxClass, method, va_arg(ap, int));
        }
        (*env)->SetObjectArrayElement(env, args, i, value);
    }
    va_end(ap);
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, arrays,
            (*env)->GetStaticMethodID(env, arrays, "deepToString", "([Ljava/lang/Object;)Ljava/lang/String;"), args);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char message[8192];
    strncpy(message, name, sizeof message - 1);
    message[sizeof message - 1] = 0;
    strncat(message, " ", sizeof message - strlen(message) - 1);
    strncat(message, chars, sizeof message - strlen(message) - 1);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "eden"), (*env)->NewStringUTF(env, message));
}

#define FN(cls, method) JNIEXPORT void JNICALL Java_com_king_##cls##_##method

FN(usdk_lifecycle_UsdkLifecycle, onCreate)(JNIEnv *e, jclass c, jobject intent) { logCall(e, "UsdkLifecycle.onCreate", "L", intent); }
FN(usdk_lifecycle_UsdkLifecycle, onNewIntent)(JNIEnv *e, jclass c, jobject intent) { logCall(e, "UsdkLifecycle.onNewIntent", "L", intent); }
FN(usdk_lifecycle_UsdkLifecycle, onResume)(JNIEnv *e, jclass c) { logCall(e, "UsdkLifecycle.onResume", ""); }
FN(usdk_lifecycle_UsdkLifecycle, onStop)(JNIEnv *e, jclass c) { logCall(e, "UsdkLifecycle.onStop", ""); }
FN(core_openurlsystem_OpenUrlSystem, onURLOpen)(JNIEnv *e, jclass c, jstring url) { logCall(e, "OpenUrlSystem.onURLOpen", "L", url); }

FN(core_AppNotRespondingDetectorThread, onStart)(JNIEnv *e, jobject o, jlong handler, jlong duration, jstring thread) {
    logCall(e, "AppNotRespondingDetectorThread.onStart", "JJL", handler, duration, thread);
}
FN(core_AppNotRespondingDetectorThread, onStop)(JNIEnv *e, jobject o, jlong handler) { logCall(e, "AppNotRespondingDetectorThread.onStop", "J", handler); }
FN(core_AppNotRespondingDetectorThread, onUpdate)(JNIEnv *e, jobject o, jlong handler, jlong duration) {
    logCall(e, "AppNotRespondingDetectorThread.onUpdate", "JJ", handler, duration);
}

FN(gameplatform_adtruth_WebViewHelper, nativeUserAgentRetrievedCb)(JNIEnv *e, jclass c, jlong userdata, jstring ua) {
    logCall(e, "WebViewHelper.nativeUserAgentRetrievedCb", "JL", userdata, ua);
}
FN(vungle_VungleSDKImpl, OnInitialized)(JNIEnv *e, jclass c, jlong response, jboolean success) {
    logCall(e, "VungleSDKImpl.OnInitialized", "JZ", response, success);
}

FN(facebook_android_FacebookLike, onLikeInfoUpdated)(JNIEnv *e, jobject o, jboolean liked, jstring count, jstring sentence, jlong listener) {
    logCall(e, "FacebookLike.onLikeInfoUpdated", "ZLLJ", liked, count, sentence, listener);
}
FN(facebook_android_FacebookLib, onDialogCancel)(JNIEnv *e, jobject o, jint id, jlong userData) { logCall(e, "FacebookLib.onDialogCancel", "IJ", id, userData); }
FN(facebook_android_FacebookLib, onDialogComplete)(JNIEnv *e, jobject o, jint id, jobjectArray names, jobjectArray values, jlong userData) {
    logCall(e, "FacebookLib.onDialogComplete", "ILLJ", id, names, values, userData);
}
FN(facebook_android_FacebookLib, onDialogError)(JNIEnv *e, jobject o, jint id, jstring error, jlong userData) {
    logCall(e, "FacebookLib.onDialogError", "ILJ", id, error, userData);
}
FN(facebook_android_FacebookLib, onGraphComplete)(JNIEnv *e, jobject o, jint id, jstring data, jlong userData) {
    logCall(e, "FacebookLib.onGraphComplete", "ILJ", id, data, userData);
}
FN(facebook_android_FacebookLib, onGraphError)(JNIEnv *e, jobject o, jint id, jstring error, jlong userData) {
    logCall(e, "FacebookLib.onGraphError", "ILJ", id, error, userData);
}
FN(facebook_android_FacebookLib, onOpenWithReadPermissions)(JNIEnv *e, jobject o, jstring error, jint result, jlong userData) {
    logCall(e, "FacebookLib.onOpenWithReadPermissions", "LIJ", error, result, userData);
}
FN(facebook_android_FacebookLib, onReauthorizeWithPublishPermissions)(JNIEnv *e, jobject o, jstring error, jobjectArray permissions, jint result, jlong userData) {
    logCall(e, "FacebookLib.onReauthorizeWithPublishPermissions", "LLIJ", error, permissions, result, userData);
}
FN(facebook_android_FacebookLib, onRequestUserComplete)(JNIEnv *e, jobject o, jstring id, jstring name, jstring firstName, jstring lastName,
        jstring link, jstring username, jlong userData, jstring rawResponse) {
    logCall(e, "FacebookLib.onRequestUserComplete", "LLLLLLJL", id, name, firstName, lastName, link, username, userData, rawResponse);
}
FN(facebook_android_FacebookLib, onRequestUserError)(JNIEnv *e, jobject o, jstring error, jlong userData) {
    logCall(e, "FacebookLib.onRequestUserError", "LJ", error, userData);
}
