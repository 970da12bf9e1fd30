/*
 * Binds 444 names to fixed int values; the class declares no methods and holds no mutable state,
 * so its only use is reading these fields. Every field is a static final int initialised from a
 * literal, which makes it a compile-time constant. The compiler copies the number into each class
 * that reads it, so callers built against earlier numbers keep those numbers until they are
 * recompiled. Names are listed in case-sensitive character order, and the values rise strictly
 * along that same order, from 2131689472 to 2131689948, with 33 values in that span left unused.
 */
package app.resources2;

/**
 * Being final, the class cannot be subclassed, so no subtype can declare a field of the same name
 * that hides one of these with another value. No constructor is declared, so Java supplies a
 * public no-argument one. An instance would carry no state of its own, because every member is
 * static. Reading one of these fields does not load or initialise this class at run time, since
 * each constant read is replaced by its value when the reading class is compiled.
 */
public final class StringResources {
    /**
     * Holds the smallest value in the table. Its name is the only one that starts with an
     * upper-case letter, and upper-case letters sort before lower-case ones in character order, so
     * it comes first even though, ignoring case, it would fall among the g's. From here to
     * app_name_long the values run without a break, so subtracting 2131689472 gives a field's
     * zero-based position: this field gives 0, and the next field gives 1.
     */
    public static final int GMXnotAuthenticatedMsg = 2131689472;
    /**
     * Starts a run of 29 names sharing the abc_ prefix, ending at
     * abc_toolbar_collapse_description. Their values are consecutive, 2131689473 through
     * 2131689501 (2131689501 − 2131689473 + 1 = 29). The prefix groups them only by spelling;
     * nothing in this class treats them differently from the other fields.
     */
    public static final int abc_action_bar_home_description = 2131689473;
    public static final int abc_action_bar_up_description = 2131689474;
    public static final int abc_action_menu_overflow_description = 2131689475;
    public static final int abc_action_mode_done = 2131689476;
    public static final int abc_activity_chooser_view_see_all = 2131689477;
    public static final int abc_activitychooserview_choose_application = 2131689478;
    public static final int abc_capital_off = 2131689479;
    public static final int abc_capital_on = 2131689480;
    /**
     * The twelve abc_font_family_ names run from 2131689481 to 2131689492 inside the abc_ block.
     * Names sharing a longer prefix stay adjacent because characters are compared one by one from
     * the left, so their values are consecutive too.
     */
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
     * The first name after the abc_ block takes 2131689502, exactly one past the block's last
     * value, so the boundary leaves no value unused. Because all values in the table differ, any
     * group of these constants can appear together as case labels in one switch; two equal labels
     * would be rejected by the compiler.
     */
    public static final int accept = 2131689502;
    public static final int acceptAndLogin = 2131689503;
    public static final int active = 2131689504;
    public static final int add = 2131689505;
    public static final int adding_failed = 2131689506;
    public static final int adressbook = 2131689507;
    public static final int advice = 2131689508;
    public static final int allReceivers = 2131689509;
    public static final int app_is_not_default = 2131689510;
    public static final int app_is_not_default_delete = 2131689511;
    public static final int app_is_not_default_send = 2131689512;
    public static final int app_is_not_default_unavailable_delete = 2131689513;
    public static final int app_name = 2131689514;
    public static final int app_name_long = 2131689515;
    /**
     * First unused values: app_name_long holds 2131689515 and this field holds 2131689518, so
     * 2131689516 and 2131689517 belong to no field here. From this point the position rule fails:
     * this field sits at zero-based position 44, but its value minus 2131689472 is 46. Code that
     * steps from one constant to the next by adding 1 would reach a number with no name.
     */
    public static final int app_version_name = 2131689518;
    public static final int appupdate_button_close = 2131689519;
    public static final int appupdate_button_close_force = 2131689520;
    public static final int appupdate_button_update = 2131689521;
    public static final int appupdate_message = 2131689522;
    public static final int appupdate_message_force = 2131689523;
    public static final int appupdate_title = 2131689524;
    public static final int appupdate_title_force = 2131689525;
    public static final int areyousure = 2131689526;
    /**
     * A gap of three values, 2131689527 to 2131689529, lies between areyousure (2131689526) and
     * this field (2131689530), so the difference between value offset and position grows from 2 to
     * 5 here.
     */
    public static final int becomeMember = 2131689530;
    public static final int blockedContactsMessage = 2131689531;
    public static final int callContact = 2131689532;
    public static final int callContactRationale = 2131689533;
    public static final int cancel = 2131689534;
    public static final int cannotCallContact = 2131689535;
    public static final int capabilities_empty = 2131689536;
    /**
     * Six unused values, 2131689537 through 2131689542, sit between capabilities_empty and this
     * field. This is the widest gap until much further down, and the running difference becomes
     * 11.
     */
    public static final int chooseFromContacts = 2131689543;
    public static final int chooseSender = 2131689544;
    public static final int chooseSenderDelete = 2131689545;
    public static final int close = 2131689546;
    public static final int confirm_delete_message = 2131689547;
    public static final int confirm_delete_title = 2131689548;
    public static final int connectionError = 2131689549;
    public static final int connectionErrorMsg = 2131689550;
    public static final int contacts = 2131689551;
    public static final int contactsAll = 2131689552;
    public static final int contactsFreemessage = 2131689553;
    public static final int contactselection_empty = 2131689554;
    public static final int contactselection_filter_hint = 2131689555;
    public static final int contactselection_search_freemessage_contacts = 2131689556;
    public static final int conversationLabel = 2131689557;
    public static final int copyMessage = 2131689558;
    /**
     * Nine names with the crash_ prefix hold the consecutive values 2131689559 to 2131689567,
     * ending with crash_toast_text_report_optout. Because crash_toast_text is a prefix of that
     * last name, character order puts the shorter name first and gives it the smaller value.
     */
    public static final int crash_dialog_comment_prompt = 2131689559;
    public static final int crash_dialog_ok_toast = 2131689560;
    public static final int crash_dialog_text = 2131689561;
    public static final int crash_dialog_title = 2131689562;
    public static final int crash_notif_text = 2131689563;
    public static final int crash_notif_ticker_text = 2131689564;
    public static final int crash_notif_title = 2131689565;
    public static final int crash_toast_text = 2131689566;
    public static final int crash_toast_text_report_optout = 2131689567;
    public static final int current_number_not_verified_msg = 2131689568;
    public static final int current_number_not_verified_title = 2131689569;
    public static final int dataIsSend = 2131689570;
    public static final int datepicker_bad_data_message = 2131689571;
    public static final int datepicker_bad_data_title = 2131689572;
    public static final int default_sms_app = 2131689573;
    public static final int delete = 2131689574;
    public static final int deleteMessage = 2131689575;
    public static final int deleteMessageConfirm = 2131689576;
    public static final int deleteNumber = 2131689577;
    public static final int deleteSelected = 2131689578;
    public static final int deleteThread = 2131689579;
    public static final int deleteThreadMsg = 2131689580;
    public static final int deleteTweet = 2131689581;
    public static final int deleting_failed = 2131689582;
    public static final int deposit = 2131689583;
    public static final int deselectAll = 2131689584;
    public static final int device_doesnot_support_sms = 2131689585;
    public static final int device_doesnot_support_sms_save = 2131689586;
    /**
     * The dialog_ names fill sixteen consecutive values, 2131689587 through 2131689602. In both
     * pairs here where one name extends another, such as dialog_no_network_connection and
     * dialog_no_network_connection_title, the longer name directly follows and takes the next
     * value.
     */
    public static final int dialog_blacklist_addentry = 2131689587;
    public static final int dialog_blacklist_deleteentry = 2131689588;
    public static final int dialog_blacklist_fetchlist = 2131689589;
    public static final int dialog_blacklist_removeentry = 2131689590;
    public static final int dialog_enable_freemessage_text = 2131689591;
    public static final int dialog_enable_freemessage_title = 2131689592;
    public static final int dialog_newcontacts_message = 2131689593;
    public static final int dialog_no_network_connection = 2131689594;
    public static final int dialog_no_network_connection_title = 2131689595;
    public static final int dialog_no_sender_message = 2131689596;
    public static final int dialog_no_sender_title = 2131689597;
    public static final int dialog_progress_register_service = 2131689598;
    public static final int dialog_progress_title = 2131689599;
    public static final int dialog_progress_unregister_service = 2131689600;
    public static final int dialog_server_not_reachable = 2131689601;
    public static final int dialog_server_not_reachable_title = 2131689602;
    public static final int disclaimer_text1 = 2131689603;
    public static final int disclaimer_text2 = 2131689604;
    public static final int disclaimer_title = 2131689605;
    public static final int dl_failure_notification = 2131689606;
    public static final int download = 2131689607;
    public static final int download_later = 2131689608;
    public static final int downloading = 2131689609;
    public static final int email = 2131689610;
    /**
     * One value, 2131689611, is skipped between email and this field. With the earlier gaps, value
     * offset and position now differ by 12.
     */
    public static final int enterMobileNumber = 2131689612;
    public static final int enterMobileNumber_club = 2131689613;
    public static final int enterMobileNumber_free = 2131689614;
    public static final int enterNewNumber = 2131689615;
    public static final int enter_verificationcode = 2131689616;
    public static final int error = 2131689617;
    public static final int error_play_mms = 2131689618;
    public static final int expire_on = 2131689619;
    public static final int finish = 2131689620;
    public static final int forward = 2131689621;
    public static final int freemessage = 2131689622;
    public static final int freemessageMessage = 2131689623;
    public static final int genericError = 2131689624;
    public static final int gestures = 2131689625;
    public static final int grant_access_message = 2131689626;
    public static final int help = 2131689627;
    public static final int hidden_sender_address = 2131689628;
    public static final int home_delete_title = 2131689629;
    public static final int imprint = 2131689630;
    public static final int infoGetFreeSMS = 2131689631;
    public static final int infoMessage = 2131689632;
    public static final int info_100_free_sms = 2131689633;
    public static final int info_for = 2131689634;
    public static final int info_no_internet_message = 2131689635;
    public static final int info_no_internet_title = 2131689636;
    public static final int inline_subject = 2131689637;
    public static final int invalid_destination = 2131689638;
    public static final int invalid_input = 2131689639;
    public static final int isSending = 2131689640;
    public static final int kilobyte = 2131689641;
    public static final int later = 2131689642;
    public static final int license_conditions = 2131689643;
    public static final int license_text = 2131689644;
    public static final int loginCheck = 2131689645;
    public static final int loginCheckGMX = 2131689646;
    public static final int loginCheckGMXMsg = 2131689647;
    public static final int loginData = 2131689648;
    public static final int login_error = 2131689649;
    /**
     * 2131689650 is skipped between login_error and this field, raising the difference to 13.
     */
    public static final int low_memory = 2131689651;
    public static final int maxSenders = 2131689652;
    public static final int max_length = 2131689653;
    public static final int menu_condensed_send_as_sms = 2131689654;
    public static final int menu_send_as_sms = 2131689655;
    public static final int messageOptions = 2131689656;
    public static final int message_queued = 2131689657;
    public static final int message_size_label = 2131689658;
    public static final int messagelist_sender_self = 2131689659;
    /**
     * Twenty-eight messagethread_ names take the unbroken run 2131689660 to 2131689687. Pairs such
     * as messagethread_auth_error_message and messagethread_auth_error_title sit side by side,
     * with the _message name one lower because m sorts before t.
     */
    public static final int messagethread_add_payment_data = 2131689660;
    public static final int messagethread_auth_error_message = 2131689661;
    public static final int messagethread_auth_error_title = 2131689662;
    public static final int messagethread_billing_account_exhausted_message = 2131689663;
    public static final int messagethread_billing_account_exhausted_title = 2131689664;
    public static final int messagethread_billing_account_unknown_user_message = 2131689665;
    public static final int messagethread_billing_account_unknown_user_title = 2131689666;
    public static final int messagethread_clipboard_text = 2131689667;
    public static final int messagethread_delete_message = 2131689668;
    public static final int messagethread_delete_title = 2131689669;
    public static final int messagethread_generic_error_message = 2131689670;
    public static final int messagethread_generic_error_title = 2131689671;
    public static final int messagethread_invalid_country_message = 2131689672;
    public static final int messagethread_invalid_country_title = 2131689673;
    public static final int messagethread_no_payment_data_message = 2131689674;
    public static final int messagethread_no_payment_data_title = 2131689675;
    public static final int messagethread_recharge_account = 2131689676;
    public static final int messagethread_sendAsSms_textTooLong = 2131689677;
    public static final int messagethread_state_error = 2131689678;
    public static final int messagethread_state_not_read = 2131689679;
    public static final int messagethread_state_not_received = 2131689680;
    public static final int messagethread_state_read = 2131689681;
    public static final int messagethread_state_received = 2131689682;
    public static final int messagethread_state_title_error = 2131689683;
    public static final int messagethread_state_title_queued = 2131689684;
    public static final int messagethread_state_title_transmitted = 2131689685;
    public static final int messagethread_support = 2131689686;
    public static final int messagethread_timer_past_warning = 2131689687;
    public static final int missing_permissions = 2131689688;
    public static final int missing_permissions_message = 2131689689;
    /**
     * 2131689690 is unused, between missing_permissions_message and this field; the difference is
     * now 14.
     */
    public static final int mobileNumber = 2131689691;
    public static final int moreOptions = 2131689692;
    public static final int newCode = 2131689693;
    public static final int newMessage = 2131689694;
    public static final int newNumber = 2131689695;
    public static final int newTweet = 2131689696;
    /**
     * The newmessage_ block covers twenty-five consecutive values, 2131689697 to 2131689721. Its
     * names continue in lower case after "new", so they come after newCode, newMessage and
     * newNumber, whose fourth character is upper-case and sorts earlier.
     */
    public static final int newmessage_alert_nofreemessage = 2131689697;
    public static final int newmessage_bad_login_message = 2131689698;
    public static final int newmessage_bad_login_title = 2131689699;
    public static final int newmessage_billing_account_exhausted_message = 2131689700;
    public static final int newmessage_billing_account_exhausted_title = 2131689701;
    public static final int newmessage_chars = 2131689702;
    public static final int newmessage_charsLeft = 2131689703;
    public static final int newmessage_continue_discards_message = 2131689704;
    public static final int newmessage_error_sending_message = 2131689705;
    public static final int newmessage_error_sending_title = 2131689706;
    public static final int newmessage_freeSMS = 2131689707;
    public static final int newmessage_freeSMS_free = 2131689708;
    public static final int newmessage_freeSMS_paySMS = 2131689709;
    public static final int newmessage_invalid_destination_title = 2131689710;
    public static final int newmessage_max_length_message = 2131689711;
    public static final int newmessage_no_twitter_title = 2131689712;
    public static final int newmessage_no_valid_payment_message = 2131689713;
    public static final int newmessage_no_valid_payment_title = 2131689714;
    public static final int newmessage_paySMS = 2131689715;
    public static final int newmessage_paySMS_userclub = 2131689716;
    public static final int newmessage_paySMS_userfree = 2131689717;
    public static final int newmessage_title = 2131689718;
    public static final int newmessage_to = 2131689719;
    public static final int newmessage_tooManyChars = 2131689720;
    public static final int newmessage_warn_invalid_number = 2131689721;
    public static final int next = 2131689722;
    public static final int no = 2131689723;
    public static final int noContactFound = 2131689724;
    public static final int noGoogleAccount = 2131689725;
    public static final int noInternetError = 2131689726;
    public static final int noReceiver = 2131689727;
    public static final int noSenderMsg = 2131689728;
    public static final int no_apn = 2131689729;
    public static final int no_subject = 2131689730;
    public static final int nolistitems = 2131689731;
    public static final int notAuthenticated = 2131689732;
    public static final int notif_fetch_messages = 2131689733;
    public static final int notif_freemessage_login_failed_content = 2131689734;
    public static final int notif_freemessage_login_failed_ticker = 2131689735;
    public static final int notif_freemessage_login_failed_title = 2131689736;
    public static final int notif_newMessages_title = 2131689737;
    public static final int notif_newMessgeRecentSender = 2131689738;
    public static final int notif_newMms_from = 2131689739;
    public static final int notif_newMms_title = 2131689740;
    public static final int notif_sending_nth_message = 2131689741;
    public static final int notif_title = 2131689742;
    public static final int notif_update_contacts = 2131689743;
    public static final int notificationSound = 2131689744;
    public static final int notificationSoundMessage = 2131689745;
    public static final int notificationVibration = 2131689746;
    public static final int notificationVibrationMessage = 2131689747;
    public static final int ok = 2131689748;
    public static final int password = 2131689749;
    public static final int play_media = 2131689750;
    public static final int play_media_audio = 2131689751;
    public static final int play_media_video = 2131689752;
    public static final int providerUserName = 2131689753;
    public static final int randomMessage = 2131689754;
    public static final int randomMessageMsg = 2131689755;
    public static final int rate_app_message = 2131689756;
    public static final int rate_app_neg = 2131689757;
    public static final int rate_app_neut = 2131689758;
    public static final int rate_app_pos = 2131689759;
    public static final int rate_app_title = 2131689760;
    public static final int recommend = 2131689761;
    public static final int recommend_btn_email = 2131689762;
    public static final int recommend_btn_facebook = 2131689763;
    public static final int recommend_btn_sms = 2131689764;
    public static final int recommend_btn_twitter = 2131689765;
    public static final int recommend_msg_email = 2131689766;
    public static final int recommend_msg_subject = 2131689767;
    public static final int recommend_msg_text = 2131689768;
    public static final int recommend_msg_tweet = 2131689769;
    public static final int recommend_text = 2131689770;
    public static final int recommend_title = 2131689771;
    public static final int recommend_uri = 2131689772;
    public static final int recommendation = 2131689773;
    public static final int registration_error = 2131689774;
    public static final int registration_success = 2131689775;
    public static final int reject = 2131689776;
    public static final int reload = 2131689777;
    public static final int resendMessage = 2131689778;
    public static final int retrievePassword = 2131689779;
    public static final int retrieved_answer = 2131689780;
    public static final int search_menu_title = 2131689781;
    public static final int searching_contacts = 2131689782;
    public static final int select = 2131689783;
    public static final int selectAll = 2131689784;
    public static final int selectContact = 2131689785;
    public static final int send = 2131689786;
    public static final int sendError = 2131689787;
    public static final int sender = 2131689788;
    public static final int senderErrorMsg = 2131689789;
    /**
     * serviceErrorResponse sorts before every service_error_ name because upper-case E comes
     * before the underscore in character order. It takes 2131689790, directly below the next
     * block.
     */
    public static final int serviceErrorResponse = 2131689790;
    /**
     * The service_error_ names span 2131689791 to 2131689827, thirty-seven values. Only 33 names
     * use them, because four values inside the span are skipped a few fields below.
     */
    public static final int service_error_attachment_not_found = 2131689791;
    public static final int service_error_bad_request = 2131689792;
    public static final int service_error_billing_account_blocked = 2131689793;
    public static final int service_error_billing_account_exhausted = 2131689794;
    /**
     * Values 2131689795 through 2131689798 are unused between
     * service_error_billing_account_exhausted and this field. The two neighbouring fields
     * therefore differ by 5 rather than 1, and the running difference reaches 18.
     */
    public static final int service_error_billing_account_unknown_user = 2131689799;
    public static final int service_error_client_protocol_error = 2131689800;
    public static final int service_error_connection_timeout = 2131689801;
    public static final int service_error_contact_support = 2131689802;
    public static final int service_error_could_not_authenticate = 2131689803;
    public static final int service_error_could_not_establish_connection = 2131689804;
    public static final int service_error_couldnt_send_sms = 2131689805;
    public static final int service_error_forbidden = 2131689806;
    public static final int service_error_group_not_found = 2131689807;
    public static final int service_error_host_unreachable = 2131689808;
    public static final int service_error_illegal_argument = 2131689809;
    public static final int service_error_internal_server_error = 2131689810;
    public static final int service_error_limit_reached_active_numbers = 2131689811;
    public static final int service_error_message_base = 2131689812;
    public static final int service_error_message_not_found = 2131689813;
    public static final int service_error_multiple_status_codes = 2131689814;
    public static final int service_error_no_active_network_connection = 2131689815;
    public static final int service_error_no_response = 2131689816;
    public static final int service_error_not_found = 2131689817;
    public static final int service_error_phone_number_blocked = 2131689818;
    public static final int service_error_phone_number_format = 2131689819;
    public static final int service_error_phone_number_mnp_deprecated = 2131689820;
    public static final int service_error_phone_number_not_found = 2131689821;
    public static final int service_error_ssl_error = 2131689822;
    public static final int service_error_status_push_provider_not_found = 2131689823;
    public static final int service_error_title = 2131689824;
    public static final int service_error_undefined_error = 2131689825;
    public static final int service_error_unknown_host = 2131689826;
    public static final int service_error_user_not_found = 2131689827;
    /**
     * service_message_not_found sorts after every service_error_ name because m follows e. It
     * takes 2131689828, one past the last of them, and the two following service_n names continue
     * the run.
     */
    public static final int service_message_not_found = 2131689828;
    public static final int service_network_problem = 2131689829;
    public static final int service_not_activated = 2131689830;
    public static final int setTimer = 2131689831;
    /**
     * setTimer precedes this field because upper-case T sorts before lower-case t. Plain settings
     * is a prefix of every settings_ name, so it sorts first and takes 2131689832, one below the
     * unbroken run of forty-three settings_ values, 2131689833 to 2131689875.
     */
    public static final int settings = 2131689832;
    public static final int settings_auth_error_message = 2131689833;
    public static final int settings_auth_error_title = 2131689834;
    public static final int settings_auto_mms_download = 2131689835;
    public static final int settings_auto_mms_download_roaming = 2131689836;
    public static final int settings_auto_mms_download_title = 2131689837;
    public static final int settings_bad_destination_message = 2131689838;
    public static final int settings_bad_destination_title = 2131689839;
    public static final int settings_blockcontacts_empty = 2131689840;
    public static final int settings_blockcontacts_nofreemessage = 2131689841;
    public static final int settings_blockcontacts_ownernumber_empty = 2131689842;
    public static final int settings_blockcontacts_title = 2131689843;
    public static final int settings_change_credentials_unregfm_first = 2131689844;
    public static final int settings_change_number_unregfm_first = 2131689845;
    public static final int settings_choose_number_first = 2131689846;
    public static final int settings_crittercism_opt_out = 2131689847;
    public static final int settings_crittercism_opt_out_description = 2131689848;
    public static final int settings_enable_sms = 2131689849;
    public static final int settings_error_reporting = 2131689850;
    public static final int settings_freemessage_addressbook_access_required = 2131689851;
    public static final int settings_freemessage_enable_title = 2131689852;
    public static final int settings_freemessage_which_number = 2131689853;
    public static final int settings_generic_error_message = 2131689854;
    public static final int settings_generic_error_title = 2131689855;
    public static final int settings_info = 2131689856;
    public static final int settings_invalid_payment_data_message = 2131689857;
    public static final int settings_invalid_payment_data_title = 2131689858;
    public static final int settings_missing_credentials_message = 2131689859;
    public static final int settings_mms = 2131689860;
    public static final int settings_no_payment_data_message = 2131689861;
    public static final int settings_no_payment_data_title = 2131689862;
    public static final int settings_no_twitter_message = 2131689863;
    public static final int settings_no_twitter_title = 2131689864;
    public static final int settings_no_verified_number = 2131689865;
    public static final int settings_notification_newsms_desc = 2131689866;
    public static final int settings_notification_newsms_title = 2131689867;
    public static final int settings_notification_title = 2131689868;
    public static final int settings_set_as_default_sms_app = 2131689869;
    public static final int settings_sound_choose_title = 2131689870;
    public static final int settings_sound_conversation_open = 2131689871;
    public static final int settings_sound_mute = 2131689872;
    public static final int settings_too_many_senders_title = 2131689873;
    public static final int settings_unregister_fm_confirm = 2131689874;
    public static final int settings_version = 2131689875;
    public static final int shouldnt_take_much_longer = 2131689876;
    public static final int showAllReceivers = 2131689877;
    public static final int showContact = 2131689878;
    public static final int showThread = 2131689879;
    /**
     * The widest gap in the table: eleven values, 2131689880 through 2131689890, are unused
     * between showThread and sound. From here, value offset and position differ by 29.
     */
    public static final int sound = 2131689891;
    public static final int status_bar_notification_info_overflow = 2131689892;
    public static final int step = 2131689893;
    public static final int successfully_registered = 2131689894;
    public static final int successfully_unregistered = 2131689895;
    public static final int terms_content = 2131689896;
    public static final int terms_terms_click = 2131689897;
    public static final int terms_text = 2131689898;
    public static final int terms_title = 2131689899;
    public static final int timer = 2131689900;
    public static final int timerDeactivated = 2131689901;
    public static final int timerDeactivatedMsg = 2131689902;
    public static final int toContacts = 2131689903;
    public static final int transmittal = 2131689904;
    public static final int transmittalMsg = 2131689905;
    public static final int tweetsLabel = 2131689906;

    /**
     * One value, 2131689907, is skipped between the preceding field (2131689906) and this one,
     * raising the difference between value offset and position to 30.
     */
    public static final int twitterMessage = 2131689908;
    public static final int typeToWrite = 2131689909;
    public static final int unknown_sender = 2131689910;
    public static final int unregistration_error = 2131689911;
    public static final int unregistration_success = 2131689912;
    public static final int userSuffix = 2131689913;
    public static final int verificationCode = 2131689914;
    public static final int verificationCodeError = 2131689915;
    public static final int verificationCodeErrorTitle = 2131689916;
    public static final int verificationCodeMsg = 2131689917;
    public static final int verificationNewCode = 2131689918;
    public static final int verificationNewCodeError = 2131689919;
    /**
     * Three values, 2131689920 to 2131689922, go unused between verificationNewCodeError and
     * verify. This is the last gap in the table: every later field is exactly one above its
     * predecessor and sits 33 above its position.
     */
    public static final int verify = 2131689923;
    public static final int waited_too_long = 2131689924;
    public static final int warning = 2131689925;
    /**
     * Thirteen names sharing the prefix on this line hold 2131689926 through 2131689938 without a
     * break. Pairs ending in _in_mobile and _in_telephone_line stay adjacent, with the mobile name
     * one lower because m sorts before t.
     */
    public static final int webde_club_sms = 2131689926;
    public static final int webde_error_updating = 2131689927;
    public static final int webde_freemail_sms = 2131689928;
    public static final int webde_infoGetSpecialOffer = 2131689929;
    public static final int webde_label_sms_in_mobile = 2131689930;
    public static final int webde_label_sms_in_telephone_line = 2131689931;
    public static final int webde_price_club_sms_in_mobile = 2131689932;
    public static final int webde_price_club_sms_in_telephone_line = 2131689933;
    public static final int webde_price_freemail_sms_in_mobile = 2131689934;
    public static final int webde_price_freemail_sms_in_telephone_line = 2131689935;
    public static final int webde_updating = 2131689936;
    public static final int webde_webcent = 2131689937;
    public static final int webde_webcent_get_it_now = 2131689938;
    public static final int welcome = 2131689939;
    public static final int whatIsFreemessage = 2131689940;
    public static final int whatIsFreemessageTitle = 2131689941;
    public static final int willSendMessageWhenOnline = 2131689942;
    public static final int wizard_invalid_country_message = 2131689943;
    public static final int wizard_invalid_payment_data_message = 2131689944;
    public static final int wizard_no_payment_data_message = 2131689945;
    public static final int wizard_unknown_error_message = 2131689946;
    /**
     * yes is a prefix of yesterday, so it sorts first and takes the lower of the last two values.
     */
    public static final int yes = 2131689947;
    /**
     * The largest value, 2131689948, is 476 above the smallest yet sits at zero-based position
     * 443; the difference of 33 equals the count of skipped values. Every value is positive and at
     * least 15793699 below Integer.MAX_VALUE, so a plain int holds each one. Adding two of them
     * overflows, though: 2131689472 + 2131689472 = 4263378944, which wraps to −31588352. No value
     * is zero or negative, so 0 or −1 never equals any of these constants.
     */
    public static final int yesterday = 2131689948;
}
