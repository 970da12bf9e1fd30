/*
 * Wraps a BaseActivity in a plain ContextWrapper that forwards every context call to it.
 */
package app.sms.ui;

import android.content.ContextWrapper;

public class AppContextWrapper extends ContextWrapper {
	public AppContextWrapper(BaseActivity baseactivity) {
		super(baseactivity);
	}
}
