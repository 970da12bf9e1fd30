/*
 * Starts loader 0 with the activity's cursorCallbacks and a null Bundle, so those callbacks get no
 * arguments.
 */
package app.sms.ui;

class LoaderInitRunnable implements Runnable {
    final ContactSelectionActivity outer;

    LoaderInitRunnable(ContactSelectionActivity outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.getSupportLoaderManager().initLoader(0, null, outer.cursorCallbacks);
    }
}
