package app.sms.ui;

import java.util.List;

import app.data.model.SmsConversation;

/**
 * Deprecated list loader callback: onConversationsLoaded with results, then onLoadingFinished.
 */
@Deprecated
interface ListCallback extends SimpleCallback {

public void onConversationsLoaded(List<SmsConversation> result);

public void onLoadingFinished();

}
