package com.telvator.bfglib.bfgutils.bfgGraphics;

/**
 * Where a view is anchored on the screen: LEFT, CENTER or RIGHT horizontally, TOP, CENTER or
 * BOTTOM vertically.
 */
public enum bfgAnchorLocation {
    LEFT,
    CENTER,
    RIGHT,
    TOP,
    BOTTOM
}
