package com.editor.sketch.data.colors;

import android.graphics.Color;

import shared.features.sketchui.styles.data.SketchStyleItems;

/**
 * The sketch colour lists: stroke colours (a gradient is written "a-b"), background fills with their
 * stroke colour for BG, colour pairs for GLITCH, and the download progress (percent) of each style item.
 */
public final class ColorData {
    private static String[] colors;
    private static int[] backgroundFills;
    private static String[] backgroundColors;
    private static int[][] glitchColors;
    private static int[] downloadProgress;

    private ColorData() {}

    public static synchronized void init() {
        if (colors != null) return;
        colors = new String[]{"#ffffff", "#000000", "#ff3b30-#007aff", "#ffcc00", "#34c759", "#f961b4",
                "#ffcc00-#34c759", "#007aff", "#ff3b30", "#f961b4-#5856d6"};
        backgroundFills = new int[]{Color.WHITE, Color.BLACK, 0xffffcc00, 0xff007aff, 0xfff961b4};
        backgroundColors = new String[]{"#000000", "#ffffff", "#000000", "#ffffff", "#000000"};
        glitchColors = new int[][]{{0xffff0000, 0xff00ffff}, {0xff00ff00, 0xffff00ff}, {0xff0000ff, 0xffffff00}};
        downloadProgress = new int[SketchStyleItems.getItems().length];
    }

    public static String[] getColors() {
        return colors;
    }

    public static int[] getBackgroundFills() {
        return backgroundFills;
    }

    public static String[] getBackgroundColors() {
        return backgroundColors;
    }

    public static int[][] getGlitchColors() {
        return glitchColors;
    }

    public static int[] getDownloadProgress() {
        return downloadProgress;
    }
}
