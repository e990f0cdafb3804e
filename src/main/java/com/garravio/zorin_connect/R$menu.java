/*
 * Holds six non-final static int menu identifiers, each a plain field read at runtime rather than
 * an inlined constant.
 */
package com.garravio.zorin_connect;

public abstract class R$menu {
    public static int menu_licenses = 2131689472;
    public static int menu_mousepad = 2131689473;
    public static int refresh = 2131689475;
    public static int runcommand_context = 2131689476;
    public static int sftp_browser_menu = 2131689477;
    public static int sftp_settings_action_mode = 2131689478;
}
