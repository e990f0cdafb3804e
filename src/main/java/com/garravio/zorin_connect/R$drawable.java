/*
 * Exposes drawable identifiers as public static int fields on an abstract holder, so callers read
 * each value by name. None of the fields is final, so Java does not inline them into callers.
 * Every use is a runtime field read, and an assignment here is seen by all later reads. The values
 * also cannot serve as switch case labels, which need constant expressions.
 */
package com.garravio.zorin_connect;

public abstract class R$drawable {
    /**
     * Values rise strictly with the names in character-code order, so no two fields here share a
     * value; for example ic_zorin_24dp (2131230961) precedes icon (2131230963) because '_' sorts
     * before 'o'.
     */
    public static int ic_accept_pairing_24dp = 2131230857;
    public static int ic_action_image_edit_24dp = 2131230859;
    public static int ic_action_keyboard_24dp = 2131230860;
    public static int ic_action_refresh_24dp = 2131230861;
    public static int ic_add = 2131230862;
    public static int ic_album_art_placeholder = 2131230863;
    public static int ic_arrow_back_black_24dp = 2131230866;
    public static int ic_arrow_drop_down_24px = 2131230870;
    public static int ic_arrow_upward_black_24dp = 2131230872;
    public static int ic_baseline_attach_money_24 = 2131230873;
    public static int ic_baseline_bug_report_24 = 2131230874;
    public static int ic_baseline_code_24 = 2131230875;
    public static int ic_baseline_content_paste_24 = 2131230876;
    public static int ic_baseline_gavel_24 = 2131230877;
    public static int ic_baseline_info_24 = 2131230878;
    public static int ic_baseline_send_24 = 2131230879;
    public static int ic_baseline_sms_24 = 2131230880;
    public static int ic_baseline_web_24 = 2131230881;
    public static int ic_bluetooth = 2131230882;
    public static int ic_check_circle_24dp = 2131230889;
    public static int ic_delete = 2131230892;
    /**
     * Each of the five device kinds, desktop, laptop, phone, tablet and tv, has a 32dp entry and a
     * shortcut entry whose value is exactly one higher, for example 2131230893 and 2131230894 for
     * desktop.
     */
    public static int ic_device_desktop_32dp = 2131230893;
    public static int ic_device_desktop_shortcut = 2131230894;
    public static int ic_device_laptop_32dp = 2131230895;
    public static int ic_device_laptop_shortcut = 2131230896;
    public static int ic_device_phone_32dp = 2131230897;
    public static int ic_device_phone_shortcut = 2131230898;
    public static int ic_device_tablet_32dp = 2131230899;
    public static int ic_device_tablet_shortcut = 2131230900;
    public static int ic_device_tv_32dp = 2131230901;
    public static int ic_device_tv_shortcut = 2131230902;
    public static int ic_error_outline_48dp = 2131230904;
    public static int ic_file_24dp = 2131230906;
    public static int ic_folder_24dp = 2131230907;
    public static int ic_folder_open_24dp = 2131230908;
    public static int ic_globe_24dp = 2131230909;
    public static int ic_home_24dp = 2131230910;
    public static int ic_home_black_24dp = 2131230911;
    public static int ic_key = 2131230912;
    public static int ic_keyboard_hide_36dp = 2131230914;
    public static int ic_keyboard_return_black_24dp = 2131230915;
    /**
     * The three loop entries, none, playlist and track, hold consecutive values 2131230922 to
     * 2131230924, and the two shuffle entries, off and on, are likewise adjacent.
     */
    public static int ic_loop_none_black = 2131230922;
    public static int ic_loop_playlist_black = 2131230923;
    public static int ic_loop_track_black = 2131230924;
    public static int ic_mic_black = 2131230928;
    public static int ic_more_vert_24dp = 2131230929;
    /**
     * Next, pause, play and previous each come as a black and a white field with values one apart;
     * rewind, which follows them, has only the black variant.
     */
    public static int ic_next_black = 2131230934;
    public static int ic_next_white = 2131230935;
    public static int ic_notification = 2131230936;
    public static int ic_pause_black = 2131230937;
    public static int ic_pause_white = 2131230938;
    public static int ic_phonelink_36dp = 2131230939;
    public static int ic_phonelink_off_36dp = 2131230940;
    public static int ic_play_black = 2131230941;
    public static int ic_play_white = 2131230942;
    public static int ic_presenter_24dp = 2131230943;
    public static int ic_previous_black = 2131230944;
    public static int ic_previous_white = 2131230945;
    public static int ic_reject_pairing_24dp = 2131230946;
    public static int ic_rewind_black = 2131230947;
    public static int ic_search_24 = 2131230948;
    public static int ic_settings_24dp = 2131230951;
    public static int ic_settings_white_32dp = 2131230952;
    public static int ic_share_white = 2131230953;
    public static int ic_shuffle_off_black = 2131230954;
    public static int ic_shuffle_on_black = 2131230955;
    public static int ic_stop = 2131230956;
    public static int ic_volume = 2131230957;
    public static int ic_volume_mute = 2131230958;
    public static int ic_warning = 2131230959;
    public static int ic_wifi = 2131230960;
    public static int ic_zorin_24dp = 2131230961;
    public static int icon = 2131230963;
    /**
     * mouse_pointer and mouse_pointer_clicked are adjacent at 2131230988 and 2131230989, and the
     * plugin action icons after them keep the same name order.
     */
    public static int mouse_pointer = 2131230988;
    public static int mouse_pointer_clicked = 2131230989;
    public static int mpris_plugin_action_24dp = 2131230990;
    public static int run_command_plugin_icon_24dp = 2131231045;
    public static int share_plugin_action_24dp = 2131231046;
    public static int touchpad_plugin_action_24dp = 2131231051;
}
