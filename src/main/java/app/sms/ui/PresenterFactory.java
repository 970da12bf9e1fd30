/*
 * Creates a ShakeTrigger bound to a TextSink and exposes a PageNavigator as the data source.
 */
package app.sms.ui;

import app.share.intent.PageNavigator;

public interface PresenterFactory {
    ShakeTrigger createPresenter(TextSink textSink);

    PageNavigator getDataSource();
}
