/*
 * Declares eight sketch mode constants with no fields or behavior.
 */
package com.elvalia.sketchlib.customView;

public enum SketchMode {
    NONE,
    SINGLE,
    SINGLE_BACKGROUND,
    BG,
    DOUBLE,
    GLOW,
    FLIP,
    GLITCH
}
