/*
 * Forwards a long click on a thread row to the holder's long-click callback, together with the
 * holder's current thread info.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.view.View;

class ThreadRowLongClickListener implements View.OnLongClickListener {
	
	final ThreadOverviewAdapter.ThreadViewHolder holder;
	
	ThreadRowLongClickListener(ThreadOverviewAdapter.ThreadViewHolder holder) {
		this.holder = holder;
	}
	
	@Override
	public boolean onLongClick(View v) {
		holder.longClickListener.fillView(v, holder.info);
		// Returning true reports the long click as handled.
		return true;
	}
}
