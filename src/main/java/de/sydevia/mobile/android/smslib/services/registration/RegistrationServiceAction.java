/*
 * Lists the registration-service actions with their intent action strings and maps such strings
 * back to constants. toString and create work as a pair: create matches against toString output,
 * so a lookup needs the full string, including any application prefix.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

public enum RegistrationServiceAction implements IServiceAction {

    REGISTER_C2DM("com.google.android.c2dm.intent.REGISTER"),
    UNREGISTER_C2DM("com.google.android.c2dm.intent.UNREGISTER"),
    CHECK_REGISTRATION("RegistrationService.CHECK_REGISTRATION"),
    REGISTER_DEVICE("RegistrationService.REGISTER_DEVICE"),
    UNREGISTER_DEVICE("RegistrationService.UNREGISTER_DEVICE");

    private String action;

    private RegistrationServiceAction(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        // The two C2DM actions keep their platform intent names unchanged. Every other constant is
        // prefixed with the application's intent action base, for example the base followed by
        // RegistrationService.CHECK_REGISTRATION.
        return this == REGISTER_C2DM ? REGISTER_C2DM.action : 
            this == UNREGISTER_C2DM ? UNREGISTER_C2DM.action :  
            ApplicationConstants.getInstance().getIntentActionBase() + action;
    }

    @Override
    public IServiceAction fromString(String serviceAction) {
        return RegistrationServiceAction.create(serviceAction);
    }

    /**
     * Linear scan over all constants. It returns null when nothing matches, which includes a bare
     * suffix passed without the prefix.
     */
    public static RegistrationServiceAction create(String enumString) {
        for (RegistrationServiceAction e : RegistrationServiceAction.values()) {
            if (e.toString().equals(enumString)) {
                return e;
            }
        }
        return null;
    }

}
