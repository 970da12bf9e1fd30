package app.regex;

import app.locale.PatternDescription;

/**
 * A way of testing text against the pattern held in a PatternDescription.
 */
public interface MatchStrategy {
    boolean matches(CharSequence s, PatternDescription phone, boolean found);
}
