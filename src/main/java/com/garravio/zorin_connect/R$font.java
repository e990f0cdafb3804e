/*
 * Holds one non-final static int identifier for the manrope font resource.
 */
package com.garravio.zorin_connect;

public abstract class R$font {
    public static int manrope = 2131296256;
}
