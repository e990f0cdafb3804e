/*
 * Pairs the AutoGridLayout attribute identifier array with the index fields that select entries
 * from it.
 */
package com.garravio.zorin_connect;

public abstract class R$styleable {
    /**
     * Element order defines the index fields below: position 0 holds 2130968742 and position 1
     * holds 2130968869, so AutoGridLayout[AutoGridLayout_columnWidth] yields 2130968869.
     */
    public static int[] AutoGridLayout = {2130968742, 2130968869};
    public static int AutoGridLayout_changeColumnCountIfTheyHaveOnlyOneElement = 0;
    public static int AutoGridLayout_columnWidth = 1;
}
