/*
 * Checks ColorPickerSeekBar's mapping from progress to colour and the range it sets for itself at
 * layout. The colour is read by driving the bar's own progress callback and capturing what its
 * colour listener reports. The range is seven segments of 256 steps, running from black through
 * blue, green, cyan, red and yellow to white.
 */
package com.elvalia.imagespirallib.util.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerSeekBarTest {

    /**
     * The bar is built on the application context with no activity, which is enough for the
     * callback test; the range test measures and lays it out by hand.
     */
    private final ColorPickerSeekBar seekBar = new ColorPickerSeekBar(RuntimeEnvironment.getApplication());
    private int color;

    /**
     * Calls onProgressChanged directly instead of setProgress, so the colour can be read without
     * the bar being laid out or having its range set; it returns the last colour that the listener
     * below recorded.
     */
    private int colorAt(int progress) {
        seekBar.onProgressChanged(seekBar, progress, true);
        return color;
    }

    @Test public void reportsTheGradientColourAtTheProgress() {
        seekBar.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.ColorSeekbarChangeListener() {
            @Override public void onStartTrackingTouch2(SeekBar s) {}
            @Override public void onColorChanged(SeekBar s, int c, boolean fromUser) { color = c; }
            @Override public void onStopTrackingTouch2(SeekBar s) {}
        });
        // 600 lies 600 - 512 = 88 steps into the green-to-cyan segment, so blue has risen to 88
        // while green stays at 255.
        assertEquals(Color.rgb(0, 255, 88), colorAt(600));
        assertEquals(Color.BLACK, colorAt(0));
        // Both 255 and 256 give pure blue: the first segment ends there and the next one starts
        // from it.
        assertEquals(Color.BLUE, colorAt(255));
        assertEquals(Color.BLUE, colorAt(256));
        assertEquals(Color.rgb(0, 255, 0), colorAt(512));
        assertEquals(Color.CYAN, colorAt(768));
        assertEquals(Color.RED, colorAt(1024));
        assertEquals(Color.YELLOW, colorAt(1536));
        // 1791 is the last step, 7 * 256 - 1, and gives white.
        assertEquals(Color.WHITE, colorAt(1791));
    }

    @Test public void layoutSetsTheSevenSegmentRange() {
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        seekBar.layout(0, 0, 600, 40);
        // The maximum is seven 256-step segments less one, 7 * 256 - 1 = 1791, set once the bar
        // has a size.
        assertEquals(1791, seekBar.getMax());
    }
}
