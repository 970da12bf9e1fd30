/*
 * Gives each view, menu item and notification name a fixed int, declared public static final with
 * a literal so that each is a compile-time constant copied into every class that reads it.
 * Changing a number therefore means rebuilding those readers. The fields are listed roughly
 * alphabetically with upper and lower case mixed, but the numbers follow a different order, so a
 * neighbour's value says nothing reliable about a field's own. Values span 2131230723
 * (FrameLayoutPriceMobile) to 2131231064 (wv) and leave many numbers unused.
 */
package app.resources2;

/**
 * Resource ids of views, menu items and notifications.
 */
public final class ViewIds
{
	/**
	 * At 2131230738, this is the lowest value among names that start with a lower-case letter. All
	 * twelve names that start with a capital letter, such as FrameLayoutPriceMobile and
	 * TextView01, hold smaller values from 2131230723 to 2131230737, even though they are declared
	 * further down.
	 */
	public static final int 	about = 2131230738;
	public static final int 	action0 = 2131230739;
	public static final int 	action_bar = 2131230740;
	public static final int 	action_bar_activity_content = 2131230741;
	public static final int 	action_bar_container = 2131230742;
	public static final int 	action_bar_root = 2131230743;
	public static final int 	action_bar_spinner = 2131230744;
	public static final int 	action_bar_subtitle = 2131230745;
	public static final int 	action_bar_title = 2131230746;
	public static final int 	action_container = 2131230747;
	public static final int 	action_context_bar = 2131230748;
	public static final int 	action_divider = 2131230749;
	public static final int 	action_image = 2131230750;
	public static final int 	action_menu_divider = 2131230751;
	public static final int 	action_menu_presenter = 2131230752;
	public static final int 	action_mode_bar = 2131230753;
	public static final int 	action_mode_bar_stub = 2131230754;
	public static final int 	action_mode_close_button = 2131230755;
	public static final int 	action_text = 2131230756;
	public static final int 	actions = 2131230757;
	public static final int 	actionview_capabilities_dropdown_indicator = 2131230758;
	public static final int 	actionview_capabilities_label = 2131230759;
	public static final int 	actionview_capabilities_progress = 2131230760;
	public static final int 	actionview_capabilities_progress_switch = 2131230761;
	public static final int 	actionview_capabilities_value = 2131230762;
	public static final int 	activity_chooser_view_content = 2131230763;
	public static final int 	add = 2131230764;
	public static final int 	add_contact = 2131230765;
	/**
	 * 2131230766 is skipped between add_contact and alertTitle, and 2131230768 before always. When
	 * adding a field, check a number against the whole class rather than just its neighbours,
	 * because a hole between neighbours may already belong to a field declared elsewhere.
	 */
	public static final int 	alertTitle = 2131230767;
	public static final int 	always = 2131230769;
	public static final int 	async = 2131230770;
	public static final int 	attachment_icon = 2131230771;
	public static final int 	beginning = 2131230772;
	public static final int 	blockedContactsRelativeLayout = 2131230773;
	public static final int 	blockedContactsTitle = 2131230774;
	public static final int 	blocking = 2131230775;
	public static final int 	bottom = 2131230776;
	/**
	 * Five numbers, 2131230777 to 2131230781, are unused between bottom and buttonAdd.
	 */
	public static final int 	buttonAdd = 2131230782;
	public static final int 	buttonPanel = 2131230783;
	public static final int 	buttonSend = 2131230784;
	public static final int 	buttonSoundConversationOpen = 2131230785;
	public static final int 	buttonblockedContacts = 2131230786;
	public static final int 	cancel_action = 2131230787;
	public static final int 	charsLeft = 2131230791;
	public static final int 	checkbox = 2131230793;
	public static final int 	chronometer = 2131230794;
	public static final int 	collapseActionView = 2131230800;
	public static final int 	content = 2131230801;
	public static final int 	contentPanel = 2131230802;
	public static final int 	crittercismOptOutCheckBox = 2131230804;
	public static final int 	crittercismOptOutTitle = 2131230805;
	public static final int 	custom = 2131230806;
	public static final int 	customPanel = 2131230807;
	public static final int 	date = 2131230808;
	public static final int 	datetime_picker_activity_datetime_picker = 2131230809;
	public static final int 	datetime_picker_date_picker = 2131230810;
	public static final int 	datetime_picker_time_picker = 2131230811;
	public static final int 	decor_content_parent = 2131230812;
	/**
	 * 2131230813 to 2131230816 are unused between decor_content_parent and this field.
	 */
	public static final int 	default_activity_button = 2131230817;
	public static final int 	disableHome = 2131230818;
	public static final int 	divider = 2131230819;
	public static final int 	downloadBtn = 2131230820;
	public static final int 	downloadIndicator = 2131230821;
	public static final int 	draft_icon = 2131230822;
	public static final int 	edit_query = 2131230823;
	public static final int 	email_input = 2131230824;
	public static final int 	email_label = 2131230825;
	public static final int 	empty = 2131230826;
	public static final int 	end = 2131230827;
	public static final int 	end_padder = 2131230828;
	/**
	 * 2131230829 to 2131230831 are unused between end_padder and this field.
	 */
	public static final int 	expand_activities_button = 2131230832;
	public static final int 	expanded_menu = 2131230833;
	public static final int 	filterText = 2131230837;
	public static final int 	footer = 2131230838;
	public static final int 	forever = 2131230839;
	/**
	 * Although it is declared after forever (2131230839), this field holds the smallest value in
	 * the class, 2131230723. FrameLayoutPricePhone follows at 2131230724.
	 */
	public static final int 	FrameLayoutPriceMobile = 2131230723;
	public static final int 	FrameLayoutPricePhone = 2131230724;
	public static final int 	freemessageCheckBox = 2131230840;
	public static final int 	freemessageMessage = 2131230841;
	public static final int 	freemessageTitle = 2131230842;
	public static final int 	headerText = 2131230844;
	public static final int 	headline01 = 2131230846;
	public static final int 	headline02 = 2131230847;
	public static final int 	holder = 2131230848;
	public static final int 	home = 2131230849;
	public static final int 	homeAsUp = 2131230850;
	public static final int 	icon = 2131230851;
    public static final int     iconState = 2131230852;
	public static final int 	icon_group = 2131230853;
	public static final int 	ifRoom = 2131230854;
	public static final int 	image = 2131230855;
	public static final int 	info = 2131230856;
	/**
	 * 2131230857 is unused between info and this field, and 2131230862 to 2131230864 are unused
	 * before info_monthPaidMobile.
	 */
	public static final int 	infoGetSpecialOffer = 2131230858;
	public static final int 	infoGetWebCent = 2131230859;
	public static final int 	infoNotificationNewSms = 2131230860;
	public static final int 	infoSoundConversationOpen = 2131230861;
	public static final int 	info_monthPaidMobile = 2131230865;
	public static final int 	info_monthPaidPhone = 2131230866;
	public static final int 	info_priceSmsInMobile = 2131230868;
	public static final int 	info_priceSmsInPhone = 2131230869;
	public static final int 	info_progress = 2131230870;
	public static final int 	italic = 2131230871;
	public static final int 	label = 2131230873;
	/**
	 * LayoutFreemessage and LayoutSounds take 2131230725 and 2131230726, directly after the two
	 * FrameLayout fields. 2131230727 is unused, and OKbutton resumes at 2131230728.
	 */
	public static final int 	LayoutFreemessage = 2131230725;
	public static final int 	LayoutSounds = 2131230726;
	public static final int 	left = 2131230874;
	public static final int 	line1 = 2131230878;
	public static final int 	line3 = 2131230879;
	public static final int 	listMode = 2131230880;
	public static final int 	list_item = 2131230881;
	public static final int 	mediaContent = 2131230883;
	public static final int 	media_actions = 2131230884;
	public static final int 	menuDebug = 2131230885;
	public static final int 	menuDebug_CopyDatabaseToSD = 2131230886;
	public static final int 	menuGroupDebug = 2131230887;
	public static final int 	menuImprint = 2131230888;
	public static final int 	menuItemCallPhone = 2131230889;
	public static final int 	menuItemCapabilities = 2131230890;
	/**
	 * The menuItem fields rise from 2131230889 to 2131230901 in declaration order, except that
	 * 2131230895 and 2131230896 are unused between menuItemHelp and menuItemReload.
	 */
	public static final int 	menuItemDelete = 2131230891;
	public static final int 	menuItemDeleteSelected = 2131230892;
	public static final int 	menuItemDeselectAll = 2131230893;
	public static final int 	menuItemHelp = 2131230894;
	public static final int 	menuItemReload = 2131230897;
	public static final int 	menuItemSelectAll = 2131230898;
	public static final int 	menuItemSettings = 2131230899;
	public static final int 	menuItemShowAllReceivers = 2131230900;
	public static final int 	menuItemToContacts = 2131230901;
	public static final int 	message = 2131230902;
	public static final int 	message_container = 2131230909;
	public static final int 	message_count = 2131230910;
	public static final int 	message_input = 2131230911;
	public static final int 	message_receiver = 2131230912;
	/**
	 * Values drop back here below message_container (2131230909), which is declared earlier. The
	 * five messageState fields take 2131230903 to 2131230907 and messageStates takes 2131230908.
	 * So the numeric order is message, the messageState group, messageStates, then
	 * message_container, which differs from the order of the lines.
	 */
	public static final int 	messageStateListFM = 2131230903;
	public static final int 	messageStateListSMS = 2131230904;
	public static final int 	messageStates = 2131230908;
    public static final int     messageStateSentFM = 2131230905;
    public static final int 	messageStateSentSMS = 2131230906;
    public static final int 	messageStateToggle = 2131230907;
	/**
	 * 2131230913 is unused between message_receiver and this field.
	 */
	public static final int 	messages_needed = 2131230914;
	public static final int 	metaRow = 2131230915;
	public static final int 	middle = 2131230916;
	public static final int 	mmsImage = 2131230923;
	public static final int 	multiply = 2131230925;
	public static final int 	name = 2131230926;
	public static final int 	never = 2131230927;
	public static final int 	newMessage = 2131230928;
	public static final int 	newMessageContent = 2131230929;
	/**
	 * new_number and verify_number also exist in LayoutIds, with values 2131361868 and 2131361896.
	 * Because the two classes reuse these names for unrelated numbers, static imports of both
	 * classes would make the bare names ambiguous, so references should name the class.
	 */
	public static final int 	new_number = 2131230932;
	public static final int 	no_rate_button = 2131230934;
	public static final int 	none = 2131230935;
	public static final int 	normal = 2131230936;
	public static final int 	notification_background = 2131230938;
	/**
	 * The six notification_id_ fields hold the consecutive values 2131230939 to 2131230944 in the
	 * same band as the view ids. notificationNewSmsCheckBox, declared after them, has the smaller
	 * value 2131230937, and notification_background has 2131230938.
	 */
	public static final int 	notification_id_freemessage_login_failed = 2131230939;
	public static final int 	notification_id_new_messages = 2131230940;
	public static final int 	notification_id_new_mms = 2131230941;
	public static final int 	notification_id_sending_outbox = 2131230942;
	public static final int 	notification_id_sending_sms_not_possible = 2131230943;
	public static final int 	notification_id_update_contacts = 2131230944;
	public static final int 	notification_main_column = 2131230945;
	public static final int 	notification_main_column_container = 2131230946;
	public static final int 	notificationNewSmsCheckBox = 2131230937;
	public static final int 	OKbutton = 2131230728;
	public static final int 	parentPanel = 2131230947;
	public static final int 	password_input = 2131230948;
	public static final int 	password_label = 2131230949;
	public static final int 	phone_number = 2131230950;
	public static final int 	playBtn = 2131230951;
	public static final int 	progress = 2131230952;
	public static final int 	progressBar = 2131230953;
	public static final int 	progressDownloading = 2131230954;
	public static final int 	progress_circular = 2131230956;
	public static final int 	progress_horizontal = 2131230957;
	public static final int 	radio = 2131230958;
	public static final int 	rate_button = 2131230959;
	public static final int 	rate_dialog_text = 2131230960;
	public static final int 	rate_later_button = 2131230961;
	public static final int 	receiver = 2131230962;
	public static final int 	recommendButton = 2131230964;
	public static final int 	right = 2131230968;
	public static final int 	right_icon = 2131230969;
	public static final int 	right_side = 2131230970;
	public static final int 	screen = 2131230971;
	public static final int 	scrollIndicatorDown = 2131230972;
	public static final int 	scrollIndicatorUp = 2131230973;
	public static final int 	scrollView = 2131230974;
	public static final int 	search_badge = 2131230975;
	public static final int 	search_bar = 2131230976;
	public static final int 	search_button = 2131230977;
	public static final int 	search_close_btn = 2131230978;
	public static final int 	search_edit_frame = 2131230979;
	public static final int 	search_go_btn = 2131230980;
	public static final int 	search_mag_icon = 2131230981;
	public static final int 	search_plate = 2131230982;
	public static final int 	search_src_text = 2131230983;
	public static final int 	search_voice_btn = 2131230984;
	public static final int 	select_dialog_listview = 2131230985;
	public static final int 	selected = 2131230986;
	public static final int 	sender_input = 2131230989;
	/**
	 * 2131230990 is unused between sender_input and this field, and 2131230992 is unused before
	 * shakeGestureCheckBox.
	 */
	public static final int 	sendingDate = 2131230991;
	public static final int 	shakeGestureCheckBox = 2131230993;
	public static final int 	shakeGestureTitle = 2131230994;
	public static final int 	shortcut = 2131230995;
	public static final int 	showCustom = 2131230996;
	public static final int 	showHome = 2131230997;
	public static final int 	showTitle = 2131230998;
	/**
	 * 2131230999 to 2131231002 are unused between showTitle and this field.
	 */
	public static final int 	spacer = 2131231003;
	public static final int 	split_action_bar = 2131231005;
	public static final int 	src_atop = 2131231006;
	public static final int 	src_in = 2131231007;
	public static final int 	src_over = 2131231008;
	public static final int 	start = 2131231009;
	public static final int 	status_bar_latest_event_content = 2131231012;
	/**
	 * state_icon (2131231011) and stateIcon (2131231010) are separate fields whose names differ
	 * only in the underscore and letter case. Both sit just below status_bar_latest_event_content
	 * (2131231012), which is declared before them.
	 */
	public static final int 	state_icon = 2131231011;
	public static final int 	stateIcon = 2131231010;
	public static final int 	submenuarrow = 2131231013;
	public static final int 	submit_area = 2131231014;
	/**
	 * tableRowBox and tableRowFrame take 2131231019 and 2131231020, after the tab fields declared
	 * below them (tabAllContacts 2131231017, tabMode 2131231018). tabs then follows at 2131231021.
	 */
	public static final int 	tableRowBox = 2131231019;
	public static final int 	tableRowFrame = 2131231020;
	public static final int 	tabAllContacts = 2131231017;
	public static final int 	tabMode = 2131231018;
	public static final int 	tabs = 2131231021;
	public static final int 	tag_transition_group = 2131231022;
	public static final int 	text = 2131231023;
	public static final int 	text1 = 2131231024;
	public static final int 	text2 = 2131231025;
	public static final int 	text2title = 2131231026;
	/**
	 * The six TextHeader fields run consecutively from 2131230731 to 2131230736, and TextView01
	 * takes 2131230737, just below about (2131230738). 2131230729 and 2131230730 are not used.
	 */
	public static final int 	TextHeaderContacts = 2131230731;
	public static final int 	TextHeaderFreemessage = 2131230732;
	public static final int 	TextHeaderGestures = 2131230733;
	public static final int 	TextHeaderSender = 2131230734;
	public static final int 	TextHeaderSounds = 2131230735;
	public static final int 	TextHeaderWEBDE = 2131230736;
	public static final int 	textSpacerNoButtons = 2131231027;
	public static final int 	textSpacerNoTitle = 2131231028;
	public static final int 	TextView01 = 2131230737;
	public static final int 	time = 2131231030;
	public static final int 	timerActive = 2131231031;
	public static final int 	timerButton = 2131231032;
	public static final int 	title = 2131231033;
	public static final int 	titleDividerNoCustom = 2131231034;
	public static final int 	titleNotificationNewSms = 2131231035;
	public static final int 	titleSoundConversationOpen = 2131231036;
	public static final int 	title_template = 2131231037;
	public static final int 	to = 2131231038;
	public static final int 	toDelete = 2131231039;
	public static final int 	top = 2131231040;
	public static final int 	topPanel = 2131231041;
	public static final int 	type_icon = 2131231042;
	public static final int 	uniform = 2131231043;
	public static final int 	up = 2131231044;
	public static final int 	useLogo = 2131231045;
	/**
	 * 2131231046 is unused between useLogo and this field, and 2131231048 is unused before
	 * verified_scroll.
	 */
	public static final int 	verificationCodeMsg = 2131231047;
	public static final int 	verified_scroll = 2131231049;
	public static final int 	verified_scroll_ll = 2131231050;
	public static final int 	verify_number = 2131231051;
	public static final int 	version = 2131231052;
	public static final int 	versionTitle = 2131231053;
	public static final int 	viaEmailButton = 2131231054;
	public static final int 	viaFacebookButton = 2131231055;
	public static final int 	viaSmsButton = 2131231056;
	public static final int 	viaTwitterButton = 2131231057;
	public static final int 	vibrationCheckBox = 2131231058;
	public static final int 	vibrationTitle = 2131231059;
	public static final int 	viewFlipper = 2131231060;
	/**
	 * webView here (2131231061) and webview in LayoutIds (2131361897) are different Java names,
	 * since identifiers are case-sensitive, and they carry different values.
	 */
	public static final int 	webView = 2131231061;
	public static final int 	withText = 2131231062;
	public static final int 	wrap_content = 2131231063;
	/**
	 * This is the highest value in the class, 2131231064. From verified_scroll (2131231049) to
	 * this last field, the values rise by exactly one per line with no holes.
	 */
	public static final int 	wv = 2131231064;
}
