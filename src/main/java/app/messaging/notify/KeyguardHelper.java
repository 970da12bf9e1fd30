/*
 * Disables and re-enables the device keyguard through one KeyguardLock held in static fields, so
 * all callers in the process share it. Every method synchronizes on the class.
 */
package app.messaging.notify;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardHelper {

    private static String logTag = "ManageKeyguard";
    private static KeyguardManager keyguardManager;
    private static KeyguardManager.KeyguardLock keyguardLock;

    public synchronized static void releaseKeyguard() {
        // With no lock held, this does nothing.
        if (keyguardManager != null && keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
    }

    public synchronized static void disableKeyguard(Context context) {
        initKeyguardManager(context);
        // Outside restricted input mode, a new lock is not taken; a held lock is kept.
        if (keyguardLock != null || keyguardManager.inKeyguardRestrictedInputMode()) {
            if (keyguardLock == null) {
                keyguardLock = keyguardManager.newKeyguardLock(logTag);
            }
            keyguardLock.disableKeyguard();
        } else {
            keyguardLock = null;
        }
    }

    public synchronized static void initKeyguardManager(Context context) {
        // Only the first Context passed is used; later calls keep the manager already fetched.
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }
    }

}
