package app.ui.view;

import android.view.View;

/**
 * Finds views of the action bar inside a window's decor view.
 */
public final class DecorViewLocator {

	private DecorViewLocator() {
	}

	/**
	 * Returns the view that shows the window title: the action bar title if it has its own view, else the
	 * action bar itself.
	 * 
	 * @param decorView the decor view of the window
	 * @return the view, or null if the window has no action bar
	 */
	public static View findRootView(View decorView) {
		if (decorView == null) {
			return null;
		}
		View view = decorView.findViewById(android.support.v7.appcompat.R.id.action_bar_title);
		if (view == null) {
			view = decorView.findViewById(android.support.v7.appcompat.R.id.action_bar);
		}
		return view;
	}
}
