/*
 * Replaces the presenter's conversation list with a fresh result, then asks the contacts loader to
 * fill in each conversation's details.
 */
package app.sms.ui;

import java.util.List;

import app.data.model.SmsConversation;

/**
 * Replaces the list of conversations and loads their contacts.
 */
class RefreshListTask implements Runnable {
    final ThreadListListener owner;

    final List items;

    RefreshListTask(final ThreadListListener activity, final List result) {
        owner = activity;
        items = result;
    }

    @Override
    public void run() {
        // Clearing first means an empty result leaves an empty list and loads nothing.
        owner.presenter.conversations.clear();
        owner.presenter.conversations.ensureCapacity(items.size());
        owner.presenter.conversations.addAll(items);
        for (SmsConversation conversation : owner.presenter.conversations) {
            owner.presenter.contactsLoader.loadConversationDetails(owner.presenter, conversation);
            // The refresher is queued once per conversation rather than once after the loop.
            owner.presenter.runOnUiThread(owner.presenter.conversationsRefresher);
        }
    }
}
