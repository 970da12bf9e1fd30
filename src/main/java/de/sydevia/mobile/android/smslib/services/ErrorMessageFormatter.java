/*
 * Turns a ServiceError into user-facing text and reports whether that text is HTML.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.Context;

public interface ErrorMessageFormatter {
    CharSequence formatCode(Context context, ServiceError serviceError, int i);

    CharSequence formatMessage(Context context, ServiceError serviceError, CharSequence charSequence);

    boolean isHtml();
}
