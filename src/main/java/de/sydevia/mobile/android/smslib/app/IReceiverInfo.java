package de.sydevia.mobile.android.smslib.app;

/**
 * Holder for a shared intent extra key. Implementors inherit the constant.
 */
public interface IReceiverInfo {
    
    /**
     * Intent extra key for the receiver numbers.
     */
    public static final String EXTRA_RECEIVER_NUMBERS = "IReceiverInfo.NUMBERS";
}
