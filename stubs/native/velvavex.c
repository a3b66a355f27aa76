/*
 * Stand-in for the lock screen's native library libvelvavex, which is not in the sources and
 * can't be had. KeyguardController.refresh() calls its b(); this b() calls dismiss() on the
 * object it is given, which builds the lock screen, and does nothing else.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_velvavex_core_app_KeyguardController_b(JNIEnv *env, jobject controller,
                                                jobject context, jobject themeContext) {
    jclass type = (*env)->GetObjectClass(env, controller);
    jmethodID dismiss = (*env)->GetMethodID(env, type, "dismiss", "()V");
    if (dismiss != NULL) {
        (*env)->CallVoidMethod(env, controller, dismiss);
    }
}
