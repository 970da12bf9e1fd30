/*
 * Adapts an Activity to UserInterfaceAccess. View lookup goes straight to the Activity. The
 * reflective and MethodInvocation forms are each wrapped into a Runnable and end in
 * Activity.runOnUiThread.
 */
package de.sydevia.mobile.android.smslib.util;

import android.app.Activity;
import android.view.View;

public final class UserInterfaceAccessWrapper implements UserInterfaceAccess {

    private final Activity myActivity;

    public UserInterfaceAccessWrapper(final Activity aActivity) {

        super();

        myActivity = aActivity;
    }

    @Override
    public final View findViewById(final int aId) {
        return myActivity.findViewById(aId);
    }

    @Override
    public final void runOnUiThread(final Object aObject, final String aMethodName, final Object... aArguments) {
        // The method is looked up here on the calling thread, so an unknown name throws
        // IllegalArgumentException at once, before anything is posted.
        runOnUiThread(new ReflectedMethodInvocation(aObject, aMethodName, aArguments));
    }

    @Override
    public final void runOnUiThread(final MethodInvocation aInvocation) {

        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    aInvocation.execute();

                } catch (final Exception e) {
                    // The checked exception is wrapped and thrown on the UI thread. It reaches
                    // this caller only if the caller is already on the UI thread, where
                    // runOnUiThread runs the action at once.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public final void runOnUiThread(final Runnable aRunnable) {
        myActivity.runOnUiThread(aRunnable);
    }
}
