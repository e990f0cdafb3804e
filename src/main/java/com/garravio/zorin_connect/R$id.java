/*
 * Publishes view identifiers as public static int fields of an abstract holder, read by name
 * wherever a view must be found. None of the fields is final, so each use is a field read at
 * runtime rather than an inlined constant. Assigning to one changes what every later reader sees,
 * and the values cannot appear as switch case labels. Values climb strictly with the names in
 * character-code order, so within this file every value is distinct.
 */
package com.garravio.zorin_connect;

public abstract class R$id {
    /**
     * The about_ entries occupy 2131361806 to 2131361810 with no gap, one per field in name order.
     */
    public static int about_layout = 2131361806;
    public static int about_person_list_item_entry_name = 2131361807;
    public static int about_person_list_item_entry_task = 2131361808;
    public static int about_person_list_item_entry_visit_homepage_button = 2131361809;
    public static int about_text_view = 2131361810;
    public static int accept_button = 2131361812;
    /**
     * The action_ entries sort by the text after the prefix, so action_new_folder (2131361864)
     * comes first and action_view_list (2131361877) last.
     */
    public static int action_new_folder = 2131361864;
    public static int action_paste = 2131361865;
    public static int action_refresh = 2131361866;
    public static int action_search = 2131361867;
    public static int action_show_hidden = 2131361868;
    public static int action_sort_date = 2131361870;
    public static int action_sort_descending = 2131361871;
    public static int action_sort_name = 2131361872;
    public static int action_sort_size = 2131361873;
    public static int action_upload = 2131361875;
    public static int action_view_grid = 2131361876;
    public static int action_view_list = 2131361877;
    public static int add_command_button = 2131361881;
    public static int add_command_explanation = 2131361882;
    public static int album_art = 2131361883;
    public static int angle = 2131361892;
    public static int app_icon = 2131361895;
    public static int app_name = 2131361896;
    public static int app_version = 2131361897;
    public static int authors_footer_text = 2131361902;
    public static int authors_list = 2131361903;
    public static int bFindMyPhone = 2131361908;
    /**
     * checkbox is a prefix of checkbox_contents and checkbox_images, and the shorter name takes
     * the lower value, 2131361926 against 2131361927 and 2131361928.
     */
    public static int checkbox = 2131361926;
    public static int checkbox_contents = 2131361927;
    public static int checkbox_images = 2131361928;
    public static int connectionStatus = 2131361940;
    public static int container = 2131361942;
    public static int content = 2131361943;
    public static int copy_url_to_clipboard = 2131361949;
    public static int crumb_bar = 2131361953;
    public static int crumbs = 2131361954;
    public static int delete = 2131361963;
    /**
     * deviceNameOrIP (2131361970) comes before device_view (2131361974) because uppercase 'N' has
     * a lower character code than '_'.
     */
    public static int deviceNameOrIP = 2131361970;
    public static int deviceNameOrIPBackdrop = 2131361971;
    public static int device_view = 2131361974;
    public static int device_view_compose = 2131361975;
    public static int devices_list = 2131361976;
    public static int devices_list_layout = 2131361977;
    public static int divider = 2131361985;
    public static int down_button = 2131361986;
    /**
     * emptyListMessage (2131362003) sorts before entry_list (2131362009) because 'm' precedes 'n'.
     */
    public static int emptyListMessage = 2131362003;
    public static int entry_list = 2131362009;
    public static int error_message_icon = 2131362011;
    public static int extra_options_list = 2131362016;
    public static int ff_button = 2131362018;
    public static int floatingActionButton = 2131362031;
    public static int fragmentPlaceHolder = 2131362034;
    public static int general_info_card = 2131362037;
    public static int home_button = 2131362054;
    public static int imageView = 2131362064;
    public static int info_buttons_layout = 2131362067;
    public static int join_kde_text_view = 2131362074;
    public static int keyListener = 2131362078;
    public static int left_button = 2131362083;
    public static int licenses_button = 2131362085;
    public static int licenses_text = 2131362086;
    public static int list_item_category_empty_placeholder = 2131362092;
    public static int list_item_category_text = 2131362093;
    public static int list_item_entry = 2131362094;
    public static int list_item_entry_icon = 2131362095;
    public static int list_item_entry_summary = 2131362096;
    public static int list_item_entry_title = 2131362097;
    public static int logo = 2131362099;
    public static int loop_button = 2131362101;
    public static int lvFilterApps = 2131362103;
    /**
     * The eight menu_ fields run from menu_middle_click (2131362132) to menu_show_keyboard
     * (2131362139) as consecutive values, with none skipped.
     */
    public static int menu_middle_click = 2131362132;
    public static int menu_open_compose_send = 2131362133;
    public static int menu_open_mousepad_settings = 2131362134;
    public static int menu_refresh = 2131362135;
    public static int menu_right_click = 2131362136;
    public static int menu_rise_down = 2131362137;
    public static int menu_rise_up = 2131362138;
    public static int menu_show_keyboard = 2131362139;
    public static int mic_button = 2131362142;
    /**
     * The mouse_ group spans 2131362152 to 2131362156 in consecutive values: the buttons entry,
     * then the three click entries, then the cursor.
     */
    public static int mouse_buttons = 2131362152;
    public static int mouse_click_left = 2131362153;
    public static int mouse_click_middle = 2131362154;
    public static int mouse_click_right = 2131362155;
    public static int mouse_cursor = 2131362156;
    public static int mousepad_view = 2131362167;
    public static int mpris_control = 2131362168;
    public static int mpris_pager = 2131362172;
    public static int mpris_tabs = 2131362173;
    public static int next_button = 2131362207;
    public static int no_devices = 2131362209;
    public static int no_players = 2131362210;
    public static int not_reachable_message = 2131362213;
    public static int now_playing_textview = 2131362217;
    /**
     * The pair_ fields from pair_button (2131362237) to pair_verification (2131362243) are seven
     * consecutive values; pairing_explanation follows at 2131362245 because '_' sorts before 'i'.
     */
    public static int pair_button = 2131362237;
    public static int pair_error = 2131362238;
    public static int pair_message = 2131362239;
    public static int pair_progress = 2131362240;
    public static int pair_request = 2131362241;
    public static int pair_request_buttons = 2131362242;
    public static int pair_verification = 2131362243;
    public static int pairing_explanation = 2131362245;
    public static int play_button = 2131362257;
    public static int player_spinner = 2131362258;
    public static int positionSeek = 2131362261;
    public static int prev_button = 2131362269;
    public static int progress = 2131362270;
    public static int progress_slider = 2131362273;
    public static int progress_textview = 2131362274;
    public static int recyclerView = 2131362278;
    public static int reject_button = 2131362281;
    public static int remote_keyboard_globe = 2131362282;
    public static int remote_keyboard_hide = 2131362283;
    public static int remote_keyboard_status = 2131362284;
    public static int report_bugs_or_wishes_text_view = 2131362286;
    public static int rew_button = 2131362289;
    public static int right_button = 2131362292;
    public static int run_commands_device_list = 2131362298;
    public static int run_commands_list = 2131362299;
    public static int scroll_view = 2131362310;
    public static int select_button = 2131362324;
    public static int sendkeystrokes_view = 2131362328;
    /**
     * The four sftp_entry_ fields, detail, icon, more and name, hold 2131362329 to 2131362332 in
     * that order.
     */
    public static int sftp_entry_detail = 2131362329;
    public static int sftp_entry_icon = 2131362330;
    public static int sftp_entry_more = 2131362331;
    public static int sftp_entry_name = 2131362332;
    public static int shuffle_button = 2131362340;
    public static int sidebar_container = 2131362341;
    public static int smScreenOffNotification = 2131362346;
    public static int source_code_button = 2131362351;
    public static int spinner = 2131362354;
    public static int status = 2131362370;
    public static int stop_button = 2131362373;
    /**
     * storageDisplayName sorts before storageDisplayNameInputLayout because it is a prefix of it,
     * and both sort before storageLocation because 'D' precedes 'L'.
     */
    public static int storageDisplayName = 2131362374;
    public static int storageDisplayNameInputLayout = 2131362375;
    public static int storageLocation = 2131362376;
    public static int support_kde_text_view = 2131362380;
    public static int swipe = 2131362381;
    public static int swipeableView = 2131362382;
    /**
     * The systemvolume_ fields label, layout, mute and seek are consecutive, 2131362384 to
     * 2131362387, while the separate volume_layout and volume_seek sit at 2131362466 and
     * 2131362467.
     */
    public static int systemvolume_label = 2131362384;
    public static int systemvolume_layout = 2131362385;
    public static int systemvolume_mute = 2131362386;
    public static int systemvolume_seek = 2131362387;
    /**
     * tFilter (2131362388) precedes textInputEditText (2131362408) because uppercase 'F' has a
     * lower character code than 'e'.
     */
    public static int tFilter = 2131362388;
    public static int textInputEditText = 2131362408;
    public static int textInputLayout = 2131362409;
    public static int textToSend = 2131362413;
    public static int time_textview = 2131362425;
    public static int title_divider = 2131362428;
    public static int title_panel = 2131362429;
    public static int toolbar = 2131362432;
    public static int toolbar_layout = 2131362433;
    /**
     * trust_all_networks_checkBox (2131362448) sorts before trusted_network_list_empty because,
     * after the shared trust prefix, '_' precedes 'e'.
     */
    public static int trust_all_networks_checkBox = 2131362448;
    public static int trusted_network_list_empty = 2131362449;
    public static int trusted_networks_list = 2131362450;
    public static int up_button = 2131362455;
    public static int volume_layout = 2131362466;
    public static int volume_seek = 2131362467;
    public static int website_button = 2131362468;
    /**
     * The widget_ fields close the file; widget_command_list and widget_error_text are adjacent,
     * and widget_title_text (2131362472) and widget_title_wrapper (2131362473) follow.
     */
    public static int widget_command_list = 2131362469;
    public static int widget_error_text = 2131362470;
    public static int widget_title_text = 2131362472;
    public static int widget_title_wrapper = 2131362473;
}
