/*
 * Holds one non-final static int identifier for the plugins_columns integer resource.
 */
package com.garravio.zorin_connect;

public abstract class R$integer {
    public static int plugins_columns = 2131427400;
}
