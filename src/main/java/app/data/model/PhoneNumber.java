/*
 * Immutable pairing of an E.164 number with its registration flag, whose equality accepts either
 * another PhoneNumber or the bare number string.
 */
package app.data.model;

import android.provider.BaseColumns;

/**
 * Encapsulates the number associated with a client.
 */
public class PhoneNumber implements BaseColumns {
  public PhoneNumber(String phoneNumber, boolean registered) {
    // Only the leading plus sign is checked: "+4930123" passes and "030123" throws
    // IllegalArgumentException.
    if (!phoneNumber.startsWith("+")) {
      throw new IllegalArgumentException("Supplied number (" + phoneNumber + ") doesn't seem to be in full E.164 format!");
    }
    this.number = phoneNumber;
    this.registered = registered;
  }
  public final String number;
  public final boolean registered;

  public static enum RegistrationKey { registrations, registration, phoneNumber, registered; }

  @Override
  public String toString() {
    return number;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) return false;
    // A String matches on the number alone, ignoring registered; another PhoneNumber must match
    // both.
    if (that instanceof String) {
      return String.valueOf(that).equals(this.number);
    } else if (that instanceof PhoneNumber) {
      return number.equals(((PhoneNumber)that).number) && registered == ((PhoneNumber)that).registered;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes only the number, which agrees with equals because equal PhoneNumbers share their
    // number.
    return number.hashCode();
  }
}
