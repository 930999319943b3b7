/*
 * Defines the ways an outline can be drawn, one constant per kind.
 */
package com.elvalia.segmentationuilib.views.outline.data;

public enum OutlineDrawType {
    COLOR,
    DASH,
    SHAPE,
    TEXT;

    public static final OutlineDrawType[] getAll() {
        return new OutlineDrawType[] {COLOR, DASH, SHAPE, TEXT};
    }
}
