/*
 * Contract for deciding whether text matches a libphonenumber number description.
 */
package app.regex;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

public interface MatchStrategy {
    boolean matches(CharSequence s, PhoneNumberDesc phone, boolean found);
}
