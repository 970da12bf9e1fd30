/*
 * Empty interface with no members; SmsKeys implements it.
 */
package de.sydevia.mobile.android.smslib.services.sms;

public interface SmsTag {

}
