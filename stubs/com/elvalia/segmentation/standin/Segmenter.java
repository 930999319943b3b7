package com.elvalia.segmentation.standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.nio.ByteBuffer;

/**
 * Stand-in for the on-device segmentation model's interpreter, which can't be had here. It reads the colour
 * distance threshold from the placeholder model buffer and marks as subject every pixel whose colour is
 * farther than that from the mean colour of the photo's border.
 */
public class Segmenter {

    private final int threshold;

    public Segmenter(ByteBuffer model) {
        if (model == null || model.capacity() < 12 || model.get(0) != 'S' || model.get(3) != 'M') {
            throw new IllegalArgumentException("not a segmentation model");
        }
        threshold = model.get(8) & 0xff;
    }

    /** A mask of the photo's size: opaque white on the subject, transparent elsewhere. */
    public Bitmap segment(Bitmap photo) {
        int w = photo.getWidth(), h = photo.getHeight();
        int[] pixels = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue;
                int c = pixels[y * w + x];
                r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++;
            }
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int dr = Color.red(c) - br, dg = Color.green(c) - bg, db = Color.blue(c) - bb;
            pixels[i] = Math.sqrt(dr * dr + dg * dg + db * db) > threshold ? Color.WHITE : Color.TRANSPARENT;
        }
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mask.setPixels(pixels, 0, w, 0, 0, w, h);
        return mask;
    }
}
