/*
 * Loads the native library once when the class initializes, then hands the context and int to
 * native code and returns its result as a buffer.
 */
package com.elvalia.segmentation;

import android.content.Context;

import java.nio.MappedByteBuffer;

public class SegmentationJNI {

  static {
    System.loadLibrary("segmentation");
  }

  private static native Object jniGetModel(Context context, int model);

  // Gets the model buffer from the native library
  public static MappedByteBuffer loadModel(Context context, int model) {
    // A null result passes the cast; any other non-buffer object throws ClassCastException.
    return (MappedByteBuffer) jniGetModel(context, model);
  }
}
