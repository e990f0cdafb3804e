/*
 * Holds one non-final static int identifier for the activity vertical margin dimension.
 */
package com.garravio.zorin_connect;

public abstract class R$dimen {
    public static int activity_vertical_margin = 2131165266;
}
