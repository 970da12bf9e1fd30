package app.sms.ui;

import java.util.List;

import app.data.model.SmsConversation;

/**
 * Deprecated list loader callback: onItemsLoaded with results, or onEmpty when nothing was found.
 */
@Deprecated
interface ListCallback extends SimpleCallback {

public void onItemsLoaded(List<SmsConversation> result);

public void onEmpty();

}
