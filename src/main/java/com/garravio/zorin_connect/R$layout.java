/*
 * Exposes layout identifiers as public static int fields of an abstract holder, one per layout
 * name. None is final, so each use reads the field at runtime, and the values cannot be switch
 * case labels. Values increase strictly in the names' character-code order, so each one is
 * distinct within the file.
 */
package com.garravio.zorin_connect;

public abstract class R$layout {
    public static int about_person_list_item_entry = 2131558428;
    /**
     * The activity_ fields take consecutive values from activity_about_kde (2131558429) through
     * activity_share (2131558445), seventeen in all with no gap.
     */
    public static int activity_about_kde = 2131558429;
    public static int activity_bigscreen = 2131558430;
    public static int activity_clipboard_floating = 2131558431;
    public static int activity_custom_devices = 2131558432;
    public static int activity_device = 2131558433;
    public static int activity_easter_egg = 2131558434;
    public static int activity_find_my_phone = 2131558435;
    public static int activity_licenses = 2131558436;
    public static int activity_main = 2131558437;
    public static int activity_mousepad = 2131558438;
    public static int activity_mpris = 2131558439;
    public static int activity_notification_filter = 2131558440;
    public static int activity_plugin_settings = 2131558441;
    public static int activity_run_command = 2131558442;
    public static int activity_sendkeystrokes = 2131558443;
    public static int activity_sftp_browser = 2131558444;
    public static int activity_share = 2131558445;
    public static int custom_device_item = 2131558446;
    public static int edit_text_alert_dialog_view = 2131558464;
    public static int fragment_about = 2131558466;
    public static int fragment_storage_preference_dialog = 2131558468;
    public static int list_card_entry = 2131558472;
    public static int list_item_category = 2131558473;
    /**
     * list_item_entry (2131558474) sorts ahead of list_item_sftp_entry (2131558476) and
     * list_item_sftp_grid (2131558477), which share the sftp_ prefix and sit one apart.
     */
    public static int list_item_entry = 2131558474;
    public static int list_item_sftp_entry = 2131558476;
    public static int list_item_sftp_grid = 2131558477;
    public static int list_item_systemvolume = 2131558478;
    public static int list_item_with_icon_entry = 2131558479;
    public static int mouse_receiver_cursor = 2131558499;
    public static int mpris_now_playing = 2131558501;
    public static int popup_notificationsfilter = 2131558555;
    public static int preference_checkbox = 2131558559;
    public static int preference_with_button = 2131558574;
    public static int privacy_options = 2131558575;
    public static int remotekeyboardplugin_inputview = 2131558576;
    public static int system_volume_fragment = 2131558581;
    public static int trusted_network_list = 2131558583;
    /**
     * The two widget_ layouts are adjacent at 2131558586 and 2131558587, and
     * widget_remote_command_plugin_dialog comes first because '_' precedes 'c'.
     */
    public static int widget_remote_command_plugin_dialog = 2131558586;
    public static int widget_remotecommandplugin = 2131558587;
}
