/*
 * Turns incoming intents into blacklist requests and hands them to AbstractService to run, with
 * responses broadcast. The intent action picks add, remove or fetch. The owner's phone number in
 * the extras, formatted as a national number, becomes the user id in every request URL. The static
 * keys are built from AppConstants prefixes in initKeys. The constructor calls initKeys, so the
 * keys exist before any intent is processed.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import android.content.Intent;
import android.os.Bundle;

import app.sms.ui.AppConstants;
import app.messaging.notify.AppLogger;
import app.messaging.notify.NumberUtil;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class BlacklistService
        extends
        AbstractService<BlacklistAction, BlacklistServiceResponse> {

    /**
     * These are static so that other code can build matching intents. They stay null until
     * initKeys has run at least once.
     */
    public static String addEntryAction;
    public static String removeEntryAction;
    public static String fetchListAction;

    public static String phoneNumberExtra;
    public static String entryIdExtra;

    public static String responseAction;

    public BlacklistService() {
        initKeys();
    }

    public static void initKeys() {
        addEntryAction = BlacklistAction.ADD_ENTRY.toString();
        removeEntryAction = BlacklistAction.REMOVE_ENTRY.toString();
        fetchListAction = BlacklistAction.FETCH_LIST.toString();
        phoneNumberExtra = AppConstants.getInstance().getExtraPrefix()
                + "PHONE_NUMBER";
        entryIdExtra = AppConstants.getInstance().getExtraPrefix()
                + "BLACKLIST_ENTRY_ID";
        // getBroadcastAction returns this value as the action for the response broadcasts.
        responseAction = AppConstants.getInstance().actionOf(
                "BlacklistService.BROADCAST_SERVICE_RESPONSE");
    }

    @Override
    protected String getBroadcastAction() {
        return responseAction;
    }

    /**
     * @see AbstractService#processIntent(Intent)
     */
    @Override
    protected void processIntent(final Intent intent) {
        AppLogger.logVerbose("BlacklistService", intent.toString());
        final BlacklistAction action = BlacklistAction.fromAction(intent
                .getAction());
        // An action string that matches no BlacklistAction is dropped without sending any request.
        if (action == null) {
            return;
        }
        final Bundle extras = intent.getExtras();
        final String userId;
        // If the owner number cannot be formatted, processing ends here and nothing is sent.
        try {
            userId = NumberUtil.formatNational(extras
                    .getString(ownerPhoneNumberExtra));
        } catch (NumberFormatException e) {
            AppLogger.logDebugWithError("BlacklistService",
                    "not starting!", e);
            return;
        }
        BlacklistRequest request;
        List<BaseRequest<BlacklistAction, BlacklistServiceResponse>> requests = new ArrayList<BaseRequest<BlacklistAction, BlacklistServiceResponse>>();
        switch (action) {
            case ADD_ENTRY: {
                String[] numbers = extras.getStringArray(phoneNumberExtra);
                // The numbers get the same national formatting as the owner number before they go
                // to the server.
                numbers = NumberUtil.formatAllNational(numbers);
                request = new AddEntryRequest(this, userId, numbers);
                requests.add(request);
                break;
            }
            case REMOVE_ENTRY: {
                // Bundle.getInt returns 0 when the entry id extra is absent.
                request = new RemoveEntryRequest(this, userId,
                        extras.getInt(entryIdExtra));
                requests.add(request);
                break;
            }
            case FETCH_LIST: {
                requests.add(new FetchListRequest(this, userId));
                break;
            }
            default:
                break;
        }
        // The list holds exactly one request for each handled action.
        executeActions(requests);
    }

    /**
     * @see AbstractService#shouldBroadcastResponses()
     */
    @Override
    protected boolean shouldBroadcastResponses() {
        return true;
    }
}
