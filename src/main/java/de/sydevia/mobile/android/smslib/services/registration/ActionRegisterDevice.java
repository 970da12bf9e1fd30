/*
 * Registers this device's push token for one phone number with the free-message service. call()
 * POSTs the token and a fixed provider name as a UTF-8 form to the number's DeviceRegistration
 * path and asks for JSON. It returns the RegistrationServiceResponse that was passed through
 * executeHttpRequest.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ActionRegisterDevice extends AbstractRegistrationServiceAction {

    private final static String TAG = "ActionRegisterDevice"; 

    private final String number;
    private final String gcmToken;


    public ActionRegisterDevice(AbstractService owner, String phonennumber, String gcmToken) {
        super(owner);
        this.number = phonennumber;
        this.gcmToken = gcmToken;
        Log.d(TAG, "" + number);
    }

    @Override
    public RegistrationServiceAction getActionType() {
        return RegistrationServiceAction.REGISTER_DEVICE;
    }

    @Override
    public RegistrationServiceResponse call() throws Exception {
        RegistrationServiceResponse response = new RegistrationServiceResponse(getActionType());

        // The URL is built by plain string concatenation. No separator is added between the base
        // URI's string form and the number, and the number is not URL-encoded here.
        final HttpPost req = new HttpPost(getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + number + "/DeviceRegistration");

        final ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
        dataList.add(new BasicNameValuePair("deviceToken", gcmToken));
        // The provider value is a fixed constant; only the token changes from call to call.
        dataList.add(new BasicNameValuePair("pushProvider", "ANDROID_GCM"));

        final UrlEncodedFormEntity data = new UrlEncodedFormEntity(dataList, "UTF-8");
        req.setEntity(data);
        // The Content-Type header is set explicitly next to the entity, and the Accept header asks
        // the service to answer in JSON.
        req.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        req.setHeader("Accept", "application/json");

        executeHttpRequest(req, response);

        return response;
    }

}
