/*
 * Holds one public static final int per layout, each set from a literal, so every field is a
 * compile-time constant. Java copies these values into the class files of any code that reads them
 * instead of looking them up at run time, so after a value changes every reader must be recompiled
 * or it keeps the old number. Nothing here computes or checks anything; the class is a flat table
 * from a name to one fixed number. The values lie in a narrow band from 2131361792 to 2131361897,
 * apart from the bands used by MenuIds, StringIds and ViewIds.
 */
package app.resources2;

/**
 * Layout resource ids.
 */
public final class LayoutIds
{
	/**
	 * The main list starts here at 2131361792 and rises strictly in declaration order, mostly by
	 * one; for example, abc_action_bar_up_container is 2131361793. Because each value is larger
	 * than the one before it, no two fields in this list share a number.
	 */
	public static final int 	abc_action_bar_title_item = 2131361792;
	public static final int 	abc_action_bar_up_container = 2131361793;
	public static final int 	abc_action_menu_item_layout = 2131361794;
	public static final int 	abc_action_menu_layout = 2131361795;
	public static final int 	abc_action_mode_bar = 2131361796;
	public static final int 	abc_action_mode_close_item_material = 2131361797;
	public static final int 	abc_activity_chooser_view = 2131361798;
	public static final int 	abc_activity_chooser_view_list_item = 2131361799;
	public static final int 	abc_alert_dialog_button_bar_material = 2131361800;
	public static final int 	abc_alert_dialog_material = 2131361801;
	public static final int 	abc_alert_dialog_title_material = 2131361802;
	public static final int 	abc_dialog_title_material = 2131361803;
	public static final int 	abc_expanded_menu_layout = 2131361804;
	public static final int 	abc_list_menu_item_checkbox = 2131361805;
	public static final int 	abc_list_menu_item_icon = 2131361806;
	public static final int 	abc_list_menu_item_layout = 2131361807;
	public static final int 	abc_list_menu_item_radio = 2131361808;
	public static final int 	abc_popup_menu_header_item_layout = 2131361809;
	public static final int 	abc_popup_menu_item_layout = 2131361810;
	public static final int 	abc_screen_content_include = 2131361811;
	public static final int 	abc_screen_simple = 2131361812;
	public static final int 	abc_screen_simple_overlay_action_mode = 2131361813;
	public static final int 	abc_screen_toolbar = 2131361814;
	public static final int 	abc_search_dropdown_item_icons_2line = 2131361815;
	public static final int 	abc_search_view = 2131361816;
	public static final int 	abc_select_dialog_material = 2131361817;
	public static final int 	abc_tooltip = 2131361818;
	/**
	 * Some numbers in the band are skipped. 2131361819 is unused between abc_tooltip and this
	 * field, and there are similar holes at 2131361821, 2131361824, 2131361842 to 2131361843,
	 * 2131361845, 2131361887 and 2131361894.
	 */
	public static final int 	actionview_capabilities = 2131361820;
	public static final int 	block_contacts = 2131361822;
	public static final int 	block_contacts_row = 2131361823;
	public static final int 	contact_selection = 2131361825;
	public static final int 	contact_selection_row = 2131361826;
	public static final int 	credentials = 2131361827;
	public static final int 	date_picker = 2131361829;
	public static final int 	datetime_picker = 2131361830;
	public static final int 	dialog_title = 2131361831;
	public static final int 	disclaimer_overlay_content = 2131361832;
	public static final int 	disclaimer_overlay_title = 2131361833;
	public static final int 	disclamer_overlay = 2131361834;
	public static final int 	dropdown_item_2line_freemessage = 2131361835;
	public static final int 	fragment_terms_dialog = 2131361836;
	public static final int 	fragment_terms_dialog_viewflipper = 2131361837;
	public static final int 	help = 2131361838;
	public static final int 	home_overview_notabs = 2131361839;
	public static final int 	home_overview_row = 2131361840;
	public static final int 	inc_message_thread_mms_container = 2131361841;
	public static final int 	info_webcent = 2131361844;
	public static final int 	list_view_header = 2131361846;
	public static final int 	login_inputfield_user = 2131361847;
	public static final int 	message_input_info = 2131361848;
	public static final int 	message_state_icon = 2131361849;
	/**
	 * contact_selection, message_thread_delete and new_message also appear in MenuIds, and
	 * new_number and verify_number appear in ViewIds, each with a different value. A reference
	 * therefore has to name the class to get the intended number.
	 */
	public static final int 	message_thread = 2131361850;
	public static final int 	message_thread_delete = 2131361851;
	public static final int 	message_thread_delete_freemessage_row = 2131361852;
	public static final int 	message_thread_delete_mms_received_row = 2131361853;
	public static final int 	message_thread_delete_mms_row = 2131361854;
	public static final int 	message_thread_delete_received_row = 2131361855;
	public static final int 	message_thread_delete_row = 2131361856;
	public static final int 	message_thread_freemessage_row = 2131361857;
	public static final int 	message_thread_icon = 2131361858;
	public static final int 	message_thread_mms_received_row = 2131361859;
	public static final int 	message_thread_mms_row = 2131361860;
	public static final int 	message_thread_received_row = 2131361861;
	public static final int 	message_thread_row = 2131361862;
	public static final int 	message_thread_state_rowheader = 2131361863;
	public static final int 	message_thread_state_rowitem = 2131361864;
	public static final int 	mms_slide_view = 2131361865;
	public static final int 	new_message = 2131361866;
	public static final int 	new_message_verifiedreceiverbar_item = 2131361867;
	public static final int 	new_number = 2131361868;
	public static final int 	notification_action = 2131361869;
	public static final int 	notification_action_tombstone = 2131361870;
	public static final int 	notification_media_action = 2131361871;
	public static final int 	notification_media_cancel_action = 2131361872;
	public static final int 	notification_progress = 2131361873;
	public static final int 	notification_template_big_media = 2131361874;
	public static final int 	notification_template_big_media_custom = 2131361875;
	public static final int 	notification_template_big_media_narrow = 2131361876;
	public static final int 	notification_template_big_media_narrow_custom = 2131361877;
	public static final int 	notification_template_custom_big = 2131361878;
	public static final int 	notification_template_icon_group = 2131361879;
	public static final int 	notification_template_lines_media = 2131361880;
	public static final int 	notification_template_media = 2131361881;
	public static final int 	notification_template_media_custom = 2131361882;
	public static final int 	notification_template_part_chronometer = 2131361883;
	public static final int 	notification_template_part_time = 2131361884;
	public static final int 	rate_dialog = 2131361885;
	public static final int 	recommend = 2131361886;
	public static final int 	select_dialog_item_material = 2131361888;
	public static final int 	select_dialog_multichoice_material = 2131361889;
	public static final int 	select_dialog_singlechoice_material = 2131361890;
	public static final int 	settings = 2131361891;
	public static final int 	simple_list_item_1 = 2131361893;
	public static final int 	support_simple_spinner_dropdown_item = 2131361895;
	public static final int 	verify_number = 2131361896;
	public static final int 	webview = 2131361897;

    /**
     * Although this field is declared apart from the sorted list, its value 2131361828 fills the
     * hole between credentials (2131361827) and date_picker (2131361829). Declaration order has no
     * effect on constant values in Java, so putting it here changes nothing for readers.
     */
    public static final int credentials_inputfield_user = 2131361828;
    /**
     * Likewise, 2131361892 sits between settings (2131361891) and simple_list_item_1 (2131361893),
     * so this field and the one above still leave the band without duplicates.
     */
    public static final int settings_inputfield_user = 2131361892;
}
