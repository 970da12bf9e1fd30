/*
 * Pairs one activity lifecycle phase with a reference count and lets it travel in a Parcel. Six
 * shared instances exist, one per phase, and fromName hands them out, which is also how
 * StateCreator rebuilds a state from a Parcel. Equality and hashing look only at the phase, so the
 * count never affects comparisons. writeToParcel writes the phase name and then the count, and the
 * creator must read them back in that same order.
 */
package app.sms.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicInteger;

class ActivityState implements Parcelable {
    public static final ActivityState pauseState = new ActivityState(ActivityPhase.PAUSE);
    public static final ActivityState restartState = new ActivityState(ActivityPhase.RESTART);
    public static final ActivityState resumeState = new ActivityState(ActivityPhase.RESUME);
    public static final ActivityState startState = new ActivityState(ActivityPhase.START);
    public static final ActivityState stopState = new ActivityState(ActivityPhase.STOP);
    public static final ActivityState configChangeState = new ActivityState(ActivityPhase.CONFIGCHANGE);
    public static final Parcelable.Creator<ActivityState> CREATOR = new StateCreator();
    private ActivityPhase phase;
    /**
     * Starts at 1 for a new state; retain adds one and clone copies the current value.
     */
    final AtomicInteger refCount = new AtomicInteger(1);

    enum ActivityPhase {
        START,
        RESTART,
        RESUME,
        PAUSE,
        STOP,
        CONFIGCHANGE
    }

    /**
     * Maps a phase name to its shared instance, with one case for each of the six phases.
     * ActivityPhase.valueOf throws IllegalArgumentException for an unknown name and
     * NullPointerException for null.
     */
    public static ActivityState fromName(String name) {
        switch (ActivityPhase.valueOf(name)) {
            case START:
                return startState;
            case RESUME:
                return resumeState;
            case RESTART:
                return restartState;
            case PAUSE:
                return pauseState;
            case STOP:
                return stopState;
            case CONFIGCHANGE:
                return configChangeState;
            default:
                return null;
        }
    }

    private ActivityState(ActivityPhase phase) {
        this.phase = phase;
    }

    public void retain() {
        this.refCount.incrementAndGet();
    }

    public String getStateName() {
        return this.phase.name();
    }

    @Override
    protected ActivityState clone() {
        // Builds a separate instance with the same phase and the current count, so a later retain
        // on either object leaves the other unchanged.
        ActivityState cloneState = new ActivityState(this.phase);
        cloneState.refCount.set(this.refCount.get());
        return cloneState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ActivityState)) {
            return false;
        }
        // Only the phase is compared, so two states with different counts are still equal.
        return this.phase == ((ActivityState) obj).phase;
    }

    @Override
    public int hashCode() {
        return 31 + (this.phase == null ? 0 : this.phase.hashCode());
    }

    @Override
    public String toString() {
        // Shows the count in parentheses only when it is above 1; for example, RESUME with count 3
        // prints as RESUME(3) and with count 1 as RESUME.
        return this.phase.name() + (this.refCount.get() > 1 ? "(" + this.refCount + ")" : "");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // StateCreator reads the name string first and then the int count, so this order must not
        // change.
        dest.writeString(getStateName());
        dest.writeInt(this.refCount.get());
    }
}
