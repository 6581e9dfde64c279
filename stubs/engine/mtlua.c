/*
 * Stand-in for the native game engine libmtlua, which is not rebuilt here. It holds only the native
 * method that the Java code declares, MActivity.onExtEvent, and hands each event to
 * android.util.Log: the event name as tag, its parameter as message.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_cn_mivetra_mtlualib_MActivity_onExtEvent(JNIEnv *env, jclass cls,
		jstring e, jstring p)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
			"(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, e, p);
}
