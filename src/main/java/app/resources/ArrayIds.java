/*
 * Holds one fixed integer identifier for the empty-subject strings array.
 */
package app.resources;

public final class ArrayIds {
    public static final int empty_subject_strings = 2130837505;
}
