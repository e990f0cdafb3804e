/*
 * Exposes four slide animation identifiers as non-final static int fields of an abstract holder
 * class.
 */
package com.garravio.zorin_connect;

public abstract class R$anim {
    public static int slide_in_left = 2130772012;
    public static int slide_in_right = 2130772013;
    public static int slide_out_left = 2130772014;
    public static int slide_out_right = 2130772015;
}
