package de.sydevia.mobile.android.smslib.provider.sms;

import android.view.View;

/**
 * The click event handler for clicking a thread row
 */
class ThreadRowClickListener implements View.OnClickListener {
	
	final ThreadOverviewAdapter.ThreadViewHolder holder;
	
	ThreadRowClickListener(ThreadOverviewAdapter.ThreadViewHolder holder) {
		this.holder = holder;
	}
	
	@Override
	public void onClick(View v) {
		// Listener and info are read at click time, so they reflect the last bind of this row.
		holder.clickListener.bindView(v, holder.info);
	}
}
