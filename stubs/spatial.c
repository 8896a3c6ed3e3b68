/*
 * Stand-in for the native 3-D audio library behind cn.lanlevik.Spatial (a renderer and a sound
 * device, not rebuilt here). It gives each native method that Spatial declares a plain answer so
 * that the game runs without sound: the device opens, no sound starts or is playing, and the
 * calls that only steer sound do nothing.
 */
#include <jni.h>

#define SPATIAL(name) Java_cn_lanlevik_Spatial_##name

/* The device is always ready. */
JNIEXPORT jboolean JNICALL SPATIAL(init)(JNIEnv *env, jclass cls, jobject assets) { return JNI_TRUE; }
JNIEXPORT void JNICALL SPATIAL(listener)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z, jfloat angle) {}
/* No sound is played, so each start reports false, as for a sound that can't be read. */
JNIEXPORT jboolean JNICALL SPATIAL(playFrom)(JNIEnv *env, jclass cls, jstring name, jint handle,
		jfloat x, jfloat y, jfloat z, jfloat rolloff, jint offset, jboolean stable) { return JNI_FALSE; }
JNIEXPORT void JNICALL SPATIAL(stop)(JNIEnv *env, jclass cls, jint handle) {}
JNIEXPORT void JNICALL SPATIAL(clear)(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean JNICALL SPATIAL(uiPlay)(JNIEnv *env, jclass cls, jstring name, jboolean stable) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL SPATIAL(previewPlaying)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL SPATIAL(testSpeaker)(JNIEnv *env, jclass cls, jboolean enabled) {}
JNIEXPORT void JNICALL SPATIAL(endPreview)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL SPATIAL(clearUi)(JNIEnv *env, jclass cls) {}
/* No event sound is kept, so an update finds none and the caller drops its entry. */
JNIEXPORT jboolean JNICALL SPATIAL(updateEvents)(JNIEnv *env, jclass cls, jint handle, jboolean play,
		jfloat x, jfloat y, jfloat z) { return JNI_FALSE; }
JNIEXPORT jint JNICALL SPATIAL(loopOffset)(JNIEnv *env, jclass cls, jint handle) { return 0; }
JNIEXPORT jboolean JNICALL SPATIAL(eventsPlaying)(JNIEnv *env, jclass cls, jint handle) { return JNI_FALSE; }
JNIEXPORT void JNICALL SPATIAL(swapSpeakers)(JNIEnv *env, jclass cls, jboolean swapped) {}
JNIEXPORT void JNICALL SPATIAL(close)(JNIEnv *env, jclass cls) {}
