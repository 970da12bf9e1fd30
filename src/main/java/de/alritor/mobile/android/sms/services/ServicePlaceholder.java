/*
 * Declares an empty public class with no fields or methods.
 */
package de.alritor.mobile.android.sms.services;

public class ServicePlaceholder {

}
