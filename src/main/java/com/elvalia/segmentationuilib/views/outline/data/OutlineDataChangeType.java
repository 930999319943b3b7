package com.elvalia.segmentationuilib.views.outline.data;

public enum OutlineDataChangeType {
    UPDATE,
    SELECT,
    DELETE;
    /**
     * Each call builds a new array in declaration order, so a caller can change it freely.
     */
    public static final OutlineDataChangeType[] getAll(){
        OutlineDataChangeType[] outlineDataChangeTypes = new OutlineDataChangeType[3];
        outlineDataChangeTypes[0] = UPDATE;
        outlineDataChangeTypes[1] = SELECT;
        outlineDataChangeTypes[2] = DELETE;
        return outlineDataChangeTypes;
    }
}
