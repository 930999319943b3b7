package com.elvalia.segmentationuilib.views.outline.data;

public enum OutlineDrawType {
    COLOR,
    DASH,
    SHAPE,
    TEXT;

    /**
     * Each call returns a new four-element array in the same order as the declarations.
     */
    public static final OutlineDrawType[] getAll() {
        OutlineDrawType[] outlineDrawTypes = new OutlineDrawType[4];
        outlineDrawTypes[0] =   COLOR;
        outlineDrawTypes[1] =   DASH;
        outlineDrawTypes[2] =   SHAPE;
        outlineDrawTypes[3] =   TEXT;
        return outlineDrawTypes;
    }
}
