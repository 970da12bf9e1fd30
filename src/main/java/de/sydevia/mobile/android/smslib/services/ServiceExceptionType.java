/*
 * Single-constant enum for generic service exceptions that carries a free-text detail. parse
 * writes the detail into the one shared constant and returns it, so every holder sees the latest
 * parsed detail. toString prints the detail in parentheses after a qualified name, the form parse
 * reads back.
 */
package de.sydevia.mobile.android.smslib.services;

import app.sms.ui.AppConstants;

public enum ServiceExceptionType implements ServiceFault {
    GENERIC_EXCEPTION("?");
    
    public String detail;

    private ServiceExceptionType(String detail) {
        this.detail = detail;
    }

    public static ServiceExceptionType parse(String string) {
        ServiceExceptionType exceptionType = GENERIC_EXCEPTION;
        // Takes the text between the first ( and the first ). "X.GENERIC_EXCEPTION(timeout)" gives
        // "timeout", and text lacking either bracket gives the whole string. A ) before the (
        // makes substring throw.
        int first = string.indexOf("(");
        int last = string.indexOf(")");
        if (first == -1 || last == -1) {
            exceptionType.detail = string;
        } else {
            exceptionType.detail = string.substring(first + 1, last);
        }
        return exceptionType;
    }

    private String qualifiedName() {
        StringBuilder qualifiedName = new StringBuilder();
        qualifiedName.append(AppConstants.getInstance().getActionPrefix());
        qualifiedName.append("ExceptionalServiceAction");
        qualifiedName.append(".");
        qualifiedName.append(name());
        return qualifiedName.toString();
    }

    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        toString.append(qualifiedName());
        toString.append("(");
        toString.append(detail);
        toString.append(")");
        return toString.toString();
    }
}
