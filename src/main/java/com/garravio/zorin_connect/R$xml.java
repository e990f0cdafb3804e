/*
 * Holds ten non-final static int identifiers for preference XML resources, one per field name
 * ending in preferences, with values ascending in the names' alphabetical order.
 */
package com.garravio.zorin_connect;

public abstract class R$xml {
    public static int findmyphoneplugin_preferences = 2132148228;
    public static int mousepadplugin_preferences = 2132148232;
    public static int mprisplugin_preferences = 2132148233;
    public static int remotedisplayplugin_preferences = 2132148236;
    public static int remotekeyboardplugin_preferences = 2132148238;
    public static int runcommand_preferences = 2132148239;
    public static int sftpplugin_preferences = 2132148240;
    public static int shareplugin_preferences = 2132148241;
    public static int smsplugin_preferences = 2132148243;
    public static int telephonyplugin_preferences = 2132148244;
}
