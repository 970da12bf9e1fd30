package de.sydevia.mobile.android.smslib.util;

import android.view.View;

/**
 * Gives view lookup and UI-thread execution without exposing the Activity.
 */
public interface UserInterfaceAccess {

    View findViewById(int aId);

    /**
     * Use this function if you don't want do declare an anonymous class
     * descending form MethodInvocation.
     */
    void runOnUiThread(Object aObject, String aMethodName, Object... aArguments);

    /**
     * Use this function if you want to call a method which throws a checked
     * exception. The exception will be rethrown wrapped in a RuntimeException.
     */
    void runOnUiThread(MethodInvocation aInvocation);

    /**
     * Use this function. If you don't want to call a method which
     * throws a checked exception.
     */
    void runOnUiThread(Runnable aRunnable);
}
