/*
 * Hooks the shake detector uses to gate and perform message replacement.
 */
package de.sydevia.mobile.android.smslib.app;

public interface ShakeGestureApi {

    boolean isShakeGestureActivated();

    boolean okToSetPredefinedMessage();

    void setNewPredefinedMessage();
}
