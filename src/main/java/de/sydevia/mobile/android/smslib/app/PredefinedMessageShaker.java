/*
 * Detects a shake from accelerometer events and asks ShakeGestureApi for a new predefined message.
 * Samples are taken at most once per 100 ms, and each gives a speed from the change in the summed
 * axes per millisecond, scaled by 10000. A sample above 500 that the API permits counts as a shake
 * event. Two such events less than 800 ms apart trigger setNewPredefinedMessage.
 */
package de.sydevia.mobile.android.smslib.app;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class PredefinedMessageShaker implements SensorEventListener {

    private static final String TAG = PredefinedMessageShaker.class.getCanonicalName();

    private static final int SENSOR_UPDATE_INTERVAL_IN_MILLIS = 100;
    private static final int SHAKE_THRESHOLD = 500;
    private static final int MAX_SHAKE_DELTA_IN_MILLIS = 800;

    private static final int SOME_MAGIC_VALUE = 10000;

    /**
     * Static, so a half-started shake is shared by every instance.
     */
    private static boolean myShakeEventStarted = false;

    private long myLastUpdateTimestampInMillis;

    private float myLastX, myLastY, myLastZ;
    private float myCurrentSpeed;

    private long myShakeStartTime;

    private final ShakeGestureApi mShakeGestureApi;

    public PredefinedMessageShaker(final ShakeGestureApi aShakeGestureApi) {
        mShakeGestureApi = aShakeGestureApi;
    }

    @Override
    public final void onAccuracyChanged(Sensor aSensor, int aValue) {
    }

    @Override
    public final void onSensorChanged(SensorEvent aSensorEvent) {
        // Events within 100 ms of the last accepted sample are dropped without moving the
        // timestamp.
        if (isAccelerometerEvent(aSensorEvent) && lastUpdateMoreThan100msAgo()) {

            updateSpeed(aSensorEvent);

            if (movementFastEnough() && (shakeGestureIsActivated() && okToShake()))
                handleShakeEvent();
        }
    }

    private boolean isAccelerometerEvent(final SensorEvent aSensorEvent) {
        return aSensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER;
    }

    private boolean lastUpdateMoreThan100msAgo() {

        final long nowInMillis = System.currentTimeMillis();

        return nowInMillis - myLastUpdateTimestampInMillis > SENSOR_UPDATE_INTERVAL_IN_MILLIS;
    }

    private void updateSpeed(final SensorEvent aSensorEvent) {

        final long nowInMillis = System.currentTimeMillis();
        final long deltaInMillis = nowInMillis - myLastUpdateTimestampInMillis;

        final float x = aSensorEvent.values[0];
        final float y = aSensorEvent.values[1];
        final float z = aSensorEvent.values[2];

        // Summed axes going from 9.8 to 16.8 over 140 ms give 7 / 140 * 10000 = 500, not above the
        // threshold; over 120 ms the same change gives about 583. With the timestamp still 0, the
        // first sample gives nearly zero speed and only primes the stored values.
        myCurrentSpeed = Math.abs(x + y + z - myLastX - myLastY - myLastZ) / deltaInMillis * SOME_MAGIC_VALUE;

        myLastX = x;
        myLastY = y;
        myLastZ = z;
        myLastUpdateTimestampInMillis = nowInMillis;
    }

    private boolean movementFastEnough() {
        return myCurrentSpeed > SHAKE_THRESHOLD;
    }

    private boolean shakeGestureIsActivated() {
        return mShakeGestureApi.isShakeGestureActivated();
    }

    private boolean okToShake() {
        return mShakeGestureApi.okToSetPredefinedMessage();
    }

    /**
     * The first event arms the flag; the next fires if within 800 ms of the previous one and
     * disarms either way. Events at 1000 and 1500 ms fire, while 1000 and 1900 do not.
     */
    private void handleShakeEvent() {
        final long now = System.currentTimeMillis();

        if (myShakeEventStarted) {
            if (shakeIsFastEnough(now))
                mShakeGestureApi.setNewPredefinedMessage();
            myShakeEventStarted = false;
        } else {
            myShakeEventStarted = true;
        }

        myShakeStartTime = now;
    }

    private boolean shakeIsFastEnough(final long aNowInMillis) {
        return aNowInMillis - myShakeStartTime < MAX_SHAKE_DELTA_IN_MILLIS;
    }
}
