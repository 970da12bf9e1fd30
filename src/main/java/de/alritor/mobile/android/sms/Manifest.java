/*
 * Holds the app's two custom permission names as string constants, each namespaced under the app's
 * package name.
 */
package de.alritor.mobile.android.sms;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String BROADCAST="de.alritor.mobile.android.sms.permission.BROADCAST";
        public static final String C2D_MESSAGE="de.alritor.mobile.android.sms.permission.C2D_MESSAGE";
    }
}
