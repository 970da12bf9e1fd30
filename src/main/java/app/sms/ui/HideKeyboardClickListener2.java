/*
 * Click listener that hides the soft keyboard for the clicked view's window, then calls
 * onFinishedLoading on the activity.
 */
package app.sms.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardClickListener2 implements View.OnClickListener {
    final BaseActivity outer;

    HideKeyboardClickListener2(BaseActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager)outer.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS, a keyboard that was shown with SHOW_FORCED stays on screen.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        outer.onFinishedLoading();
    }
}
