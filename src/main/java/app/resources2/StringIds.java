/*
 * Eight compile-time int constants, 2131558400 through 2131558407 with no gap, each naming one
 * text, and each copied into any class that reads it.
 */
package app.resources2;

/**
 * Text resource ids.
 */
public final class StringIds
{
	public static final int	deleteSelectedMsg = 2131558400;
	public static final int	dialog_newcontacts_title = 2131558401;
	public static final int	notif_newFreeMessages = 2131558402;
	public static final int	notif_newMessages = 2131558403;
	public static final int	notif_newMessagesFromSender = 2131558404;
	public static final int	notif_newSms = 2131558405;
	public static final int notif_send_message = 2131558406;
	public static final int	settings_blockcontacts_invalid_numbers = 2131558407;
}
