/*
 * Named marker for an activity lifecycle step, paired with a counter that starts at 1. Six shared
 * constants exist; clone gives a caller its own counter, increaseCount raises it, and toString
 * shows it once it exceeds 1. Equality ignores the count, and a marker is written to a Parcel as
 * its name followed by its count.
 */
package de.sydevia.mobile.android.smslib.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicInteger;

class Breadcrumb implements Parcelable {
	public static final Breadcrumb START = new Breadcrumb(BCName.START);
	public static final Breadcrumb RESUME = new Breadcrumb(BCName.RESUME);
	public static final Breadcrumb RESTART = new Breadcrumb(BCName.RESTART);
	public static final Breadcrumb PAUSE = new Breadcrumb(BCName.PAUSE);
	public static final Breadcrumb STOP = new Breadcrumb(BCName.STOP);
	public static final Breadcrumb CONFIGCHANGE = new Breadcrumb(
			BCName.CONFIGCHANGE);

	private enum BCName {
		START, RESTART, RESUME, PAUSE, STOP, CONFIGCHANGE;
	}

	private BCName name;
	/**
	 * Starts at 1; toString shows it only above 1, so a count of 3 prints PAUSE(3) and a count of
	 * 1 prints PAUSE.
	 */
	private final AtomicInteger count = new AtomicInteger(1);

	private Breadcrumb(BCName name) {
		this.name = name;
	}

	public static Breadcrumb valueOf(String name) {
		Breadcrumb value;
		// Unknown names throw IllegalArgumentException from BCName.valueOf.
		switch (BCName.valueOf(name)) {
		case START:
			value = START;
			break;
		case RESUME:
			value = RESUME;
			break;
		case RESTART:
			value = RESTART;
			break;
		case PAUSE:
			value = PAUSE;
			break;
		case STOP:
			value = STOP;
			break;
		case CONFIGCHANGE:
			value = CONFIGCHANGE;
			break;
		default:
			value = null;
			break;
		}
		return value;
	}

	public void increaseCount() {
		count.incrementAndGet();
	}

	public String name() {
		return name.name();
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(name.name()).append(count.get() > 1 ? "(" + count + ")" : "");
		return result.toString();
	}

	protected Breadcrumb clone() {
		// The count is copied into a new instance, so raising the clone's count leaves the shared
		// constant unchanged.
		Breadcrumb clone = new Breadcrumb(this.name);
		clone.count.set(this.count.get());
		return clone;
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the name, so breadcrumbs with different counts compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Breadcrumb))
			return false;
		Breadcrumb other = (Breadcrumb) obj;
		if (this.name != other.name)
			return false;
		return true;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Name then count; createFromParcel reads them back in this order.
		dest.writeString(this.name());
		dest.writeInt(count.get());
	}

	public static final Parcelable.Creator<Breadcrumb> CREATOR = new Parcelable.Creator<Breadcrumb>() {
		public Breadcrumb createFromParcel(Parcel in) {
			// Returns the shared constant for that name, so the parcelled count is set on that
			// constant itself.
			Breadcrumb bc = Breadcrumb.valueOf(in.readString());
			bc.count.set(in.readInt());
			return bc;
		}

		public Breadcrumb[] newArray(int size) {
			return new Breadcrumb[size];
		}
	};

}
