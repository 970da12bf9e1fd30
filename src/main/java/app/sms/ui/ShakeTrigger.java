/*
 * Contract for a shake gesture: whether one may start, running it, and whether shaking is enabled.
 */
package app.sms.ui;

public interface ShakeTrigger {
    boolean canShake();

    void onShake();

    boolean isShakeEnabled();
}
