/*
 * Section kind constants passed to GridSLM.LayoutParams.setSpanCount.
 */
package com.draverex.niaoda.common.widget.slm;

/**
 * Kinds of section that GridSLM.LayoutParams.setSpanCount takes.
 */
public final class GridSpanType {

    /**
     * A section laid out as a grid.
     */
    public static final int ID = 2;

    /**
     * Never instantiated.
     */
    private GridSpanType() {
    }
}
