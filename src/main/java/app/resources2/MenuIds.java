/*
 * Maps each menu name to one fixed int constant in a band that starts at 2131427328 and rises by
 * one, skipping only 2131427331 between home_overview and menu_base.
 */
package app.resources2;

/**
 * Menu resource ids.
 */
public final class MenuIds
{
	public static final int		contact_selection = 2131427328;
	public static final int		debug_menu = 2131427329;
	public static final int		home_overview = 2131427330;
	public static final int		menu_base = 2131427332;
	public static final int		menu_base_capabilities = 2131427333;
	public static final int		message_thread = 2131427334;
	public static final int		message_thread_delete = 2131427335;
	public static final int		new_message = 2131427336;
	public static final int		wizard = 2131427337;
}
