package de.sydevia.mobile.android.smslib.services;

import android.content.Context;

/**
 * The constant below is implicitly public static final and shared by all implementations.
 */
public interface IServiceErrorTranslator {

    /**
     * If the error translator is only valid for one service, then return true here.
     */
    boolean isServiceSpecific();

    /**
     * errorId equality covers name, code and action, so compare it with equals or isOneOf.
     */
    CharSequence getErrorMessageFor(Context context, final ServiceError errorId, CharSequence defaultMessage);

    /**
     * Explanation types.
     */
    int EXPLAINATION_USER_ACTION = 1;

    /**
     * This method is not needed to be implement default impl of this interface should return an empty string.
     * 
     * @param context
     * @param errorId
     * @param explanationType see {@link #EXPLAINATION_USER_ACTION}
     * @return an explanation of the error or empty string.
     */
    CharSequence getAdditionalExplanation(Context context, final ServiceError errorId, int explanationType);

}
