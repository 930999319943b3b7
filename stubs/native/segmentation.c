/*
 * Stand-in for the native library "segmentation" (the on-device model loader, which can't be had here).
 * jniGetModel hands back a small placeholder model buffer: the magic "SEGM", the model number asked for and
 * the colour distance (0..255) above which the stand-in segmenter counts a pixel as subject.
 */
#include <jni.h>
#include <string.h>

static unsigned char model_buffer[12];

JNIEXPORT jobject JNICALL
Java_com_elvalia_segmentation_SegmentationJNI_jniGetModel(JNIEnv *env, jclass cls, jobject context, jint model) {
  memcpy(model_buffer, "SEGM", 4);
  model_buffer[4] = (unsigned char) (model & 0xff);
  model_buffer[8] = 48; /* colour distance threshold */
  return (*env)->NewDirectByteBuffer(env, model_buffer, sizeof(model_buffer));
}
