/*
 * On long press, wraps the message body captured at bind time in a MessageDetails and hands it,
 * with the pressed view, to the adapter's ViewFiller.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.view.View;

class MessageLongClickListener implements View.OnLongClickListener {

	final String body;
	final FreeMessageAdapter owner;
	
	MessageLongClickListener(FreeMessageAdapter owner, String body) {
		this.owner = owner;
		this.body = body;
	}
	
	@Override
	public boolean onLongClick(View v) {
        FreeMessageAdapter.MessageDetails details = new FreeMessageAdapter.MessageDetails();
        details.body = body;
        owner.listener.fillView(v, details);
        // Returning true marks the long click as consumed.
        return true;
	}

}
