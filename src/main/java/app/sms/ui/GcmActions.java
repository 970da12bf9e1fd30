package app.sms.ui;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Names of the intent actions and extras used for GCM registration and free messages.
 */
public abstract class GcmActions extends GCMBaseIntentService {
    // Intent actions
    public static String errorAction;
    public static String registeredAction;
    public static String unregisteredAction;
    // Intent extras keys
    public static String tokenExtra;
    public static String errorIdExtra;
    // free message keys
    public static String newMessagesKey;
    public static String deliveredMessagesKey;

    /**
     * Initializes the static fields from the current {@link AppConstants}.
     */
    public static void init() {
        // All fields stay null until init runs, so init must come before any of them is read.
        AppConstants constants = AppConstants.getInstance();
        registeredAction = constants.getActionPrefix() + "GCM_REGISTERED";
        unregisteredAction = constants.getActionPrefix() + "GCM_UNREGISTERED";
        errorAction = constants.getActionPrefix() + "GCM_ERROR";
        newMessagesKey = constants.actionOf("FreeMessage.newMessages");
        deliveredMessagesKey = constants.actionOf("FreeMessage.deliveredMessages");
        // Extra properties keys
        errorIdExtra = constants.getExtraPrefix() + "ERROR_ID";
        tokenExtra = constants.getExtraPrefix() + "EXTRA_TOKEN";
    }
}
