/*
 * Accelerometer listener that turns sharp motion into a shake callback. Each sample taken more
 * than 100 ms after the previous one yields a force value. A force above 500 counts as a hit only
 * while the callback reports shake both enabled and allowed. Hits come in pairs: the first arms a
 * flag, and the second fires onShake only if it lands under 800 ms after the first, then disarms.
 * The flag is static, so every instance shares it.
 */
package app.sms.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class ShakeDetector implements SensorEventListener {
    private static boolean pendingShake = false;
    private long lastShakeTime;
    private long lastSampleTime;
    private float lastX, lastY, lastZ;
    private float shakeForce;
    private final ShakeTrigger callback;

    public ShakeDetector(ShakeTrigger callback) {
        this.callback = callback;
    }

    private void triggerShakeEvent() {
        long now = System.currentTimeMillis();

        // Second hit: the callback fires only if this hit is close to the first. The flag clears
        // either way, so a late second hit fires nothing and the next hit arms again.
        if (ShakeDetector.pendingShake) {
            if (this.isWithinCooldown(now)) {
                this.callback.onShake();
            }
            ShakeDetector.pendingShake = false;
        } else {
            ShakeDetector.pendingShake = true;
        }

        this.lastShakeTime = now;
    }

    private boolean isWithinCooldown(long timestamp) {
        long elapsed = timestamp - this.lastShakeTime;

        return elapsed < 800L;
    }

    private boolean isAccelerometerEvent(SensorEvent event) {
        Sensor sensor = event.sensor;
        int type = sensor.getType();

        return type == Sensor.TYPE_ACCELEROMETER;
    }

    private void updateShakeForce(SensorEvent event) {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastSampleTime;

        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];

        float currentSum = currentX + currentY + currentZ;
        float delta = Math.abs(currentSum - this.lastX - this.lastY - this.lastZ);

        // Float division gives the change per millisecond scaled by 10,000. For example, an axis
        // sum that moves by 6 over 110 ms gives about 545, which is above the threshold. Elapsed
        // is always above 100 on this path, so it is never zero. The very first sample measures
        // against time zero, so its force comes out near zero.
        this.shakeForce = delta / elapsed * 10_000.0F;

        this.lastX = currentX;
        this.lastY = currentY;
        this.lastZ = currentZ;
        this.lastSampleTime = now;
    }

    private boolean isSampleDue() {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastSampleTime;

        return elapsed > 100L;
    }

    private boolean isShakeDetected() {
        return this.shakeForce > 500.0F;
    }

    private boolean isCallbackAllowed() {
        return this.callback.canShake();
    }

    private boolean isCallbackActive() {
        return this.callback.isShakeEnabled();
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (!this.isAccelerometerEvent(event)) {
            return;
        }

        if (!this.isSampleDue()) {
            return;
        }

        this.updateShakeForce(event);
        if (!this.isShakeDetected()) {
            return;
        }

        if (!this.isCallbackActive()) {
            return;
        }

        if (!this.isCallbackAllowed()) {
            return;
        }

        this.triggerShakeEvent();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
