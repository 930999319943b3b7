package com.elvalia.segmentation;

import android.content.Context;
import android.graphics.Bitmap;
import com.elvalia.segmentation.standin.Segmenter;

/** The segmentation step shared by the editors: the subject mask of a photo. Call it off the main thread. */
public final class SegmentationStep {

    public static final int MODEL_SEGMENTATION = 0;

    private SegmentationStep() {}

    /** A mask of the photo's size: opaque on the subject, transparent on the background. */
    public static Bitmap createMask(Context context, Bitmap photo) {
        return new Segmenter(SegmentationJNI.loadModel(context, MODEL_SEGMENTATION)).segment(photo);
    }
}
