package de.alritor.mobile.android.sms.services;

/**
 * Declares no members. The translator matches only the shared BillingAccount errors.
 */
public class GmxServiceErrors {
}
