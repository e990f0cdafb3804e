/*
 * Holds one non-final static int identifier for the raw license resource.
 */
package com.garravio.zorin_connect;

public abstract class R$raw {
    public static int license = 2131886080;
}
