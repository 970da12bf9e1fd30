/*
 * Empty class with no fields, methods or behavior.
 */
package app.contacts.picker;

class UnusedPlaceholderB {
}
