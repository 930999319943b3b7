package com.elvalia.segmentation;

import static org.junit.Assert.assertEquals;

import java.nio.MappedByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A JVM loads a native library into one class loader only: this test runs in the same Robolectric sandbox
 * (native graphics) as the screens that compute masks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SegmentationJNITest {

    @Test public void loadModelGivesTheNativeModelBuffer() {
        MappedByteBuffer model = SegmentationJNI.loadModel(RuntimeEnvironment.getApplication(), 3);
        assertEquals('S', model.get(0));
        assertEquals('M', model.get(3));
        assertEquals(3, model.get(4));
        assertEquals(48, model.get(8) & 0xff);
    }
}
