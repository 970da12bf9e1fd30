/*
 * On click, shows the child at index 1 of the owning activity's switcher.
 */
package app.sender.wizard;

import android.view.View;

class FlipperClickListener implements View.OnClickListener {
    final AbstractVerificationActivity owner;

    FlipperClickListener(AbstractVerificationActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.switcher.setDisplayedChild(1);
    }
}
