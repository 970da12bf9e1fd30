/*
 * Integer identifiers for named strings, one public constant per name, with no behaviour of their
 * own. The entries appear in ascending numeric order, which is also the character-code order of
 * their names. Each field is a compile-time constant, so Java copies its value into every class
 * that reads it, and a changed value only takes effect once those classes are recompiled.
 */
package app.resources;

public final class StringIds {
    /**
     * The abc_-prefixed entries form one unbroken run, each value one more than the previous, from
     * this entry to the toolbar collapse description.
     */
    public static final int abc_action_bar_home_description = 2131689473;
    public static final int abc_action_bar_up_description = 2131689474;
    public static final int abc_action_menu_overflow_description = 2131689475;
    public static final int abc_action_mode_done = 2131689476;
    public static final int abc_activity_chooser_view_see_all = 2131689477;
    public static final int abc_activitychooserview_choose_application = 2131689478;
    public static final int abc_capital_off = 2131689479;
    public static final int abc_capital_on = 2131689480;
    public static final int abc_font_family_body_1_material = 2131689481;
    public static final int abc_font_family_body_2_material = 2131689482;
    public static final int abc_font_family_button_material = 2131689483;
    public static final int abc_font_family_caption_material = 2131689484;
    public static final int abc_font_family_display_1_material = 2131689485;
    public static final int abc_font_family_display_2_material = 2131689486;
    public static final int abc_font_family_display_3_material = 2131689487;
    public static final int abc_font_family_display_4_material = 2131689488;
    public static final int abc_font_family_headline_material = 2131689489;
    public static final int abc_font_family_menu_material = 2131689490;
    public static final int abc_font_family_subhead_material = 2131689491;
    public static final int abc_font_family_title_material = 2131689492;
    public static final int abc_search_hint = 2131689493;
    public static final int abc_searchview_description_clear = 2131689494;
    public static final int abc_searchview_description_query = 2131689495;
    public static final int abc_searchview_description_search = 2131689496;
    public static final int abc_searchview_description_submit = 2131689497;
    public static final int abc_searchview_description_voice = 2131689498;
    public static final int abc_shareactionprovider_share_with = 2131689499;
    public static final int abc_shareactionprovider_share_with_application = 2131689500;
    public static final int abc_toolbar_collapse_description = 2131689501;
    /**
     * A gap follows the abc_ run, and values from here on are not consecutive, so a new entry
     * cannot be assumed to take the next integer.
     */
    public static final int app_name = 2131689514;
    /**
     * These four download-related identifiers are consecutive.
     */
    public static final int dl_failure_notification = 2131689606;
    public static final int download = 2131689607;
    public static final int download_later = 2131689608;
    public static final int downloading = 2131689609;
    public static final int expire_on = 2131689619;
    public static final int hidden_sender_address = 2131689628;
    public static final int inline_subject = 2131689637;
    public static final int invalid_destination = 2131689638;
    public static final int kilobyte = 2131689641;
    public static final int low_memory = 2131689651;
    /**
     * message_queued, message_size_label and messagelist_sender_self are consecutive, and
     * underscore sorts before lowercase letters, which keeps message_ ahead of messagelist.
     */
    public static final int message_queued = 2131689657;
    public static final int message_size_label = 2131689658;
    public static final int messagelist_sender_self = 2131689659;
    public static final int no_apn = 2131689729;
    public static final int no_subject = 2131689730;
    /**
     * The three play_media identifiers are consecutive, as are the three service_ identifiers
     * further down.
     */
    public static final int play_media = 2131689750;
    public static final int play_media_audio = 2131689751;
    public static final int play_media_video = 2131689752;
    public static final int search_menu_title = 2131689781;
    public static final int service_message_not_found = 2131689828;
    public static final int service_network_problem = 2131689829;
    public static final int service_not_activated = 2131689830;
    public static final int status_bar_notification_info_overflow = 2131689892;
    /**
     * Last entry and highest value in the class.
     */
    public static final int unknown_sender = 2131689910;
}
