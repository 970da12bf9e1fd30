/*
 * Adapts list callbacks to the home overview: detail changes and loaded conversations are posted
 * as refresh tasks to its work handler, while the end of loading clears conversationsUpdating
 * directly on the calling thread.
 */
package app.sms.ui;

import app.data.model.SmsConversation;

import java.util.List;

class ThreadListListener implements ListCallback
{
    final HomeOverviewActivity presenter;

    ThreadListListener(HomeOverviewActivity presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void onDetailsChanged()
    {
        presenter.workHandler.post(new RefreshViewsTask(this));
    }

    @Override
    public void onConversationsLoaded(List<SmsConversation> result)
    {
        presenter.workHandler.post(new RefreshListTask(this, result));
    }

    @Override
    public void onLoadingFinished()
    {
        presenter.conversationsUpdating = false;
    }
}
