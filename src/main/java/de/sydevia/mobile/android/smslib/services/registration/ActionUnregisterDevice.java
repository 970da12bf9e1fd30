/*
 * Removes the device registration for one phone number. It sends an HTTP DELETE with no body to
 * that number's DeviceRegistration path on the free-message service. It returns the
 * RegistrationServiceResponse that was passed through executeHttpRequest.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import org.apache.http.client.methods.HttpDelete;

public class ActionUnregisterDevice extends AbstractRegistrationServiceAction {

    private final static String TAG = "ActionUnregisterDevice"; 
    
    private final String ownerPhone;

    public ActionUnregisterDevice(AbstractService owner, String phonenumber) {
        super(owner);
        this.ownerPhone = phonenumber;
        Log.d(TAG, "" + ownerPhone);
    }

    @Override
    public RegistrationServiceAction getActionType() {
        return RegistrationServiceAction.UNREGISTER_DEVICE;
    }

    @Override
    public RegistrationServiceResponse call() throws Exception {
        RegistrationServiceResponse response = new RegistrationServiceResponse(getActionType());

        // The URL joins the base URI's string form, the phone number and the path with no encoding
        // and no added separator. A null number becomes the text null.
        final HttpDelete req = new HttpDelete(getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + ownerPhone + "/DeviceRegistration");

        executeHttpRequest(req, response);

        return response;
    }

}
