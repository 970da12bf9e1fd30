/*
 * Declares an empty package-private class with no members or behavior.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

class Placeholder {
}
