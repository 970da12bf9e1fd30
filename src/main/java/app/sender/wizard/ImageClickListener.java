/*
 * Forwards taps on the help icon to the verification activity's onImageClicked, which each
 * subclass implements.
 */
package app.sender.wizard;

import android.view.View;

class ImageClickListener implements View.OnClickListener {

    final AbstractVerificationActivity activity;

    ImageClickListener(AbstractVerificationActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        this.activity.onImageClicked();
    }
}
