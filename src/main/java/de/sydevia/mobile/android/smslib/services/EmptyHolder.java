/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package de.sydevia.mobile.android.smslib.services;

class EmptyHolder {
}
