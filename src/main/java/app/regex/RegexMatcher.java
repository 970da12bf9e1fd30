/*
 * Implements MatchStrategy by compiling the description's national number pattern through a
 * 100-entry PatternCache owned by each instance and testing it against the text. The flag decides
 * whether a match that covers only the start of the text counts.
 */
package app.regex;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexMatcher implements MatchStrategy {
    private final PatternCache patternCache = new PatternCache(100);

    // A full match always succeeds; a prefix-only match succeeds only when zeroIsOk is set.
    private static boolean matchPattern(CharSequence text, Pattern regex, boolean zeroIsOk) {
        Matcher matcher = regex.matcher(text);
        if (!matcher.lookingAt()) {
            return false;
        }
        // For pattern \d{3} and text 12345, lookingAt matches 123 but matches fails, so the result
        // is zeroIsOk.
        return matcher.matches() ? true : zeroIsOk;
    }

    @Override
    public boolean matches(CharSequence text, PhoneNumberDesc metadata, boolean zeroIsOk) {
        boolean found = false;
        String source = metadata.getNationalNumberPattern();
        // An empty national number pattern never matches, not even empty text, and is never
        // compiled or cached.
        if (source.length() == 0) {
            return false;
        }
        if (matchPattern(text, patternCache.getPattern(source), zeroIsOk)) {
            found = true;
        }
        return found;
    }

    /**
     * Each call builds a new matcher with its own empty cache.
     */
    public static MatchStrategy create() {
        return new RegexMatcher();
    }

    private RegexMatcher() {
    }
}
