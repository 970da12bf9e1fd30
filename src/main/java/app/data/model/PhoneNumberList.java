/*
 * List of PhoneNumber values with helpers that filter the registered ones into a new list and test
 * membership by number string.
 */
package app.data.model;

import java.util.ArrayList;

public class PhoneNumberList extends ArrayList<PhoneNumber> {

  public PhoneNumberList(int expectedCount) {
    super(expectedCount);
  }

  public PhoneNumberList registeredOnly() {
    // Returns a new list and leaves this one unchanged.
    PhoneNumberList registeredNumbers = new PhoneNumberList(size());
    for (PhoneNumber number : this) {
      if (number.registered) {
        registeredNumbers.add(number);
      }
    }
    return registeredNumbers;
  }

  public boolean containsNumber(String number) {
    for (PhoneNumber num : this) {
      // Uses the String branch of PhoneNumber.equals, so the number text must match exactly,
      // whatever the registration flag.
      if (num.equals(number)) return true;
    }
    return false;
  }

}
