package de.sydevia.mobile.android.smslib.services;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Concrete error documented by error code, name and optional details.
 */
public final class ServiceError implements Comparable<ServiceError>, Serializable, Parcelable {

	public static final Parcelable.Creator<ServiceError> CREATOR = new ServiceErrorParcelCreator();

	/** Error code. */
	public final int code;

	/** Name of the error. */
	public final String name;

	/** Optional reason, may be null. */
	public final String reason;

	/**
	 * The read order (name, code, reason) must match writeToParcel.
	 */
	ServiceError(Parcel in) {
		name = in.readString();
		code = in.readInt();
		reason = in.readString();
	}

	/**
	 * @param name
	 *            name of the error
	 * @param code
	 *            error code
	 * @param reason
	 *            optional reason, may be null
	 */
	public ServiceError(String name, int code, String reason) {
		this.name = name;
		this.code = code;
		this.reason = reason;
	}

	/**
	 * Instantiates and registers a new ServiceError using ServiceErrorFactory.
	 * 
	 * @see #createAndRegister(String, int, String)
	 */
	public static ServiceError of(String name, int code) {
		return createAndRegister(name, code, (String) (null));
	}

	/**
	 * Instantiates and registers a new ServiceError using ServiceErrorFactory.
	 * The string form of the given fault is used as reason.
	 * 
	 * @see #createAndRegister(String, int, String)
	 */
	public static ServiceError ofDetail(String name, int code, ServiceFault fault) {
		// fault must not be null, since its toString becomes the reason.
		return createAndRegister(name, code, fault.toString());
	}

	/**
	 * Instantiates an error with the given reason and registers it using
	 * ServiceErrorFactory.
	 */
	public static ServiceError createAndRegister(String name, int code, String reason) {
		// Registering throws RuntimeException if an equal error with the same name, code and
		// reason already exists.
		ServiceError error = new ServiceError(name, code, reason);
		ServiceErrorFactory.register(error);
		return error;
	}

	/**
	 * Returns true if any of the given {@code errors} equals {@code other}.
	 */
	public static final boolean matchesAny(ServiceError other, ServiceError... errors) {
		// Entries in errors must be non-null. other may be null and then matches nothing.
		for (ServiceError error : errors) {
			if (error.equals(other)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(ServiceError another) {
		// Orders by code ascending, so 404 against 500 gives -1 and 500 against 404 gives 1.
		// It is 0 only for equal codes.
		return (code < another.code) ? -1 : ((code == another.code) ? 0 : 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ServiceError))
			return false;
		ServiceError other = (ServiceError) obj;
		// Equality uses reason, code and name, the same three fields hashCode uses.
		if (reason == null) {
			if (other.reason != null)
				return false;
		} else if (!reason.equals(other.reason))
			return false;
		if (code != other.code)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((reason == null) ? 0 : reason.hashCode());
		result = prime * result + code;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public final String toString() {
		// append reason if available
		return name
				+ " (" + Integer.toString(code) + ")" // error code
				+ ((reason != null) ? (" " + reason) : "");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor.
		dest.writeString(name);
		dest.writeInt(code);
		dest.writeString(reason);
	}
}
