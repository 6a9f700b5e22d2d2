/*
 * Stand-in for the native library "secrets" that zoo.servicesvp.app.Secrets loads: each function
 * returns the environment variable of its own name (a setting of this machine), or "" when unset.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

#define SECRET(name) \
    JNIEXPORT jstring JNICALL Java_zoo_servicesvp_app_Secrets_##name(JNIEnv *env, jobject self, jstring packageName) { \
        return setting(env, #name); \
    }

SECRET(getFiDiugUj)
SECRET(getnaRWrpkO)
SECRET(getNvpgFIVJ)
SECRET(getvDsdABcG)
SECRET(getYjNYHqCn)
SECRET(getOdAcQaLV)
