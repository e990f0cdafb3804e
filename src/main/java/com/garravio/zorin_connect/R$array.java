/*
 * Publishes three theme list array identifiers as non-final static int fields of an abstract
 * holder.
 */
package com.garravio.zorin_connect;

public abstract class R$array {
    public static int theme_list = 2130903052;
    public static int theme_list_v28 = 2130903053;
    public static int theme_list_values = 2130903054;
}
