/*
 * Stand-in for the native library host-gen that
 * com.obletec.android.data.provider.ApiModule loads. Its generate() gives the fallback host:
 * here the host named by the environment variable HOST_ID, or, when HOST_ID is unset or empty,
 * a reserved name that never resolves.
 */
#include <jni.h>
#include <stdlib.h>

#define HOST_ID_VARIABLE "HOST_ID"
#define HOST_ID_UNSET "host-id.invalid"

JNIEXPORT jstring JNICALL
Java_com_obletec_android_data_provider_ApiModule_generate(JNIEnv *env, jclass clazz)
{
    const char *host = getenv(HOST_ID_VARIABLE);

    (void) clazz;
    if (host == NULL || host[0] == '\0') {
        host = HOST_ID_UNSET;
    }
    return (*env)->NewStringUTF(env, host);
}
