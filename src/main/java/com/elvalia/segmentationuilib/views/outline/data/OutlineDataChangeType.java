/*
 * Defines the kinds of change an outline data item can go through.
 */
package com.elvalia.segmentationuilib.views.outline.data;

public enum OutlineDataChangeType {
    UPDATE,
    SELECT,
    DELETE;
    public static final OutlineDataChangeType[] getAll(){
        return new OutlineDataChangeType[] {UPDATE, SELECT, DELETE};
    }
}
