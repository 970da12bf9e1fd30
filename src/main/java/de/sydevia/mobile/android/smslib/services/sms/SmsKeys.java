/*
 * Abstract AbstractService subtype typed on SmsAction that only carries sms-related action strings
 * and extra keys as public static fields. Every field is null until initKeys runs. After that, the
 * action fields mirror SmsAction.toString and the extra fields join the configured extra prefix
 * with a fixed suffix.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;

public abstract class SmsKeys extends AbstractService<SmsAction, AbstractServiceResponse<SmsAction>> implements SmsTag {
    public static String authentication;
    public static String sendSms;
    public static String smsCapabilities;
    public static String smsTarif;
    public static String billingAccount;
    public static String userType;
    public static String smsCapabilitiesData;
    public static String smsTarifData;
    public static String smsData;
    public static String user;
    public static String userPassword;

    /**
     * Reads AppConstants at call time, so call it once the singleton is ready and before any field
     * is used; with extra prefix "x." the user key becomes "x.USER".
     */
    public static void initKeys() {
        authentication = SmsAction.AUTHENTICATION.toString();
        sendSms = SmsAction.SEND_SMS.toString();
        smsCapabilities = SmsAction.SMS_CAPABILITIES.toString();
        smsTarif = SmsAction.SMS_TARIF.toString();
        billingAccount = SmsAction.BILLINGACCOUNT.toString();
        userType = SmsAction.USER_TYPE.toString();
        String extraPrefix = AppConstants.getInstance().getExtraPrefix();
        smsCapabilitiesData = extraPrefix + "SMS_CAPABILITIES_DATA";
        smsTarifData = extraPrefix + "SMS_TARIF_DATA";
        smsData = extraPrefix + "SMS_DATA";
        user = extraPrefix + "USER";
        userPassword = extraPrefix + "USER_PASSWORD";
    }
}
