/*
 * Reacts to the expand checkbox of a sent-message row. It stores the new state in the group so it
 * survives rebinds, then either fills the state lists before showing them or hides them.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

class ExpandCheckListener implements CompoundButton.OnCheckedChangeListener {

	final FreeMessageAdapter.MessageGroupObserver holder;
	
	ExpandCheckListener(FreeMessageAdapter.MessageGroupObserver holder) {
		this.holder = holder;				
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    holder.checked = isChecked;
        LinearLayout states = holder.viewHolder.statesLayout;
        if (isChecked) {
            // Filled before being made visible, so the list never appears empty or stale.
            holder.populateViews();
            states.setVisibility(View.VISIBLE);
        } else {
            states.setVisibility(View.GONE);
        }
	}

}
