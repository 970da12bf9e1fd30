package app.resources2;

/**
 * Wrapper for resource IDs.
 * 
 * <p>
 * This class provides quick access to resource IDs similar to the
 * auto-generated class android.R.
 * </p>
 */
public final class ResourceIds {
	/**
	 * The ID of the capabilities resource.
	 */
	public static final int capabilities = 2130837504;
	/**
	 * The ID of the empty subject-strings resource.
	 */
	public static final int empty_subject_strings = 2130837505;
	/**
	 * The ID of the send-methods resource.
	 */
	public static final int send_methods = 2130837506;
	/**
	 * The ID of the send-methods-with-twitter resource.
	 */
	public static final int send_methods_with_twitter = 2130837507;
	/**
	 * The ID of the sprueche resource.
	 */
	public static final int sprueche;

	static {
		// Assigned in a static block, so sprueche is not a compile-time constant: it isn't inlined
		// into callers and can't be a switch case label.
		sprueche = 2130837508;
	}
}
