/*
 * Relays each details-changed callback to the home overview, which schedules a conversation
 * update.
 */
package app.sms.ui;

class ResetSelectionListener implements SimpleCallback
{
    final HomeOverviewActivity owner;

    ResetSelectionListener(HomeOverviewActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public void onDetailsChanged()
    {
        owner.scheduleConversationUpdate();
    }
}
