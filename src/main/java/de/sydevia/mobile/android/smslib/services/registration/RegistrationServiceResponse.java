/*
 * Holds the result of a registration-service call and turns it into a RegistrationList. The
 * creating action records the numbers it asked about and, for multi-number checks, which result
 * set the server returns. getRegistrations then combines the HTTP outcome, the body and those
 * numbers. The checked numbers travel through the parcel bundle hooks alongside the inherited
 * state.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.model.Registration;
import de.sydevia.mobile.android.smslib.model.RegistrationList;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationServiceResponse extends AbstractServiceResponse<RegistrationServiceAction> {

    public final static String TAG = "RegistrationServiceResponse";

    private final static String PARCEL_NUMBERS_TO_CHECK = "numberToCheck";

    /**
     * Numbers the request asked about, in the caller's format; they are converted to E.164 when
     * placed in the list.
     */
    private String[] numbersChecked;
    /**
     * Tells getRegistrations whether the reply covers every number or only one group, so omitted
     * numbers can be filled in with the state this type names.
     */
    private byte resultSetContains = RESULTS_ALL;

    public static final byte RESULTS_ALL = 1;
    public static final byte RESULTS_REGISTERED = 2;
    public static final byte RESULTS_UNREGISTERED = 3;

    public RegistrationServiceResponse(Parcelable source) {
        super(source);
    }

    public RegistrationServiceResponse(RegistrationServiceAction action) {
        super(action);
    }

    public RegistrationServiceResponse(RegistrationServiceAction action, HttpResponse response) {
        super(action, response);
    }

    @Override
    protected void onSetResponse() {
        // A 204 No Content reply counts as failure here. The success flag is cleared and the error
        // is parsed, which feeds the not-found branch of getRegistrations.
        if (httpResponse.getStatusLine().getStatusCode() == 204) {
            isSuccess = false;
            parseError();
        }
    }

    public void setNumberToCheck(String number) {
        setNumberToCheck(new String[] {number});
    }

    public void setNumberToCheck(String[] numbers) {
        this.numbersChecked = numbers;
    }

    /**
     * Unknown values fall back to RESULTS_ALL instead of being rejected.
     */
    public void setResultSetType(byte type) {
        switch (type) {
        case RESULTS_ALL:
        case RESULTS_REGISTERED:
        case RESULTS_UNREGISTERED:
            this.resultSetContains = type;
            break;
        default:
            resultSetContains = RESULTS_ALL;
        }
    }

    /**
     * Takes one of three paths: a failed call, a successful call with an empty body, or a JSON
     * body. The list starts with capacity 1 and grows as entries are added.
     */
    public RegistrationList getRegistrations() {
        final RegistrationList list = new RegistrationList(1); // default values, maybe we will get more registrations

        // On failure, only a single-number check whose error is one of the two
        // phone-number-not-found variants yields an entry, marked unregistered. Every other
        // failure gives an empty list.
        if (!isSuccess) {
            if (numbersChecked != null && numbersChecked.length == 1) {
                if (getErrorType() == BaseServiceError.PHONENUMBER_NOT_FOUND || getErrorType() == BaseServiceError.PHONE_NUMBER_NOT_FOUND) {
                    list.add(new Registration(NumberUtil.getNumberAsE164(numbersChecked[0]), false));
                }
            }
        } else if (TextUtils.isEmpty(responseBody)) {
            if (numbersChecked != null) {
                // With an empty body and a filtered result set, every checked number is listed as
                // registered. With RESULTS_ALL, only a single checked number is listed.
                if (resultSetContains == RESULTS_REGISTERED || resultSetContains == RESULTS_UNREGISTERED) {
                    list.ensureCapacity(numbersChecked.length);

                    for (String number : numbersChecked) {
                        list.add(new Registration(NumberUtil.getNumberAsE164(number), true));
                    }
                } else if (numbersChecked.length == 1) {
                    list.add(new Registration(NumberUtil.getNumberAsE164(numbersChecked[0]), true));
                }
            }
        } else {
            try {
                final JSONObject json = new JSONObject(responseBody);
                final JSONArray jEntries = json.getJSONArray(Registration.Node.registration.name());
                list.ensureCapacity(jEntries.length());
                for (int i = 0; i < jEntries.length(); i++) {
                    final JSONObject entry = jEntries.getJSONObject(i);
                    // Entries without a phone number get the ??? placeholder and are skipped
                    // below.
                    final String number = entry.optString(Registration.Node.phoneNumber.name(), "???");
                    final boolean isReg = entry.optBoolean(Registration.Node.registered.name(), false);

                    Log.d(TAG, "getRegistration " + number);
                    
                    if (!number.equals("???")) {
                        list.add(new Registration(NumberUtil.getNumberAsE164(number), isReg));
                    }
                }

                // Fill-in step. For example, checking A, B and C with RESULTS_UNREGISTERED while
                // the reply lists only A: A keeps its reply state, and B and C are added as
                // unregistered.
                if (numbersChecked != null && resultSetContains != RESULTS_ALL) {
                    final boolean registered = resultSetContains == RESULTS_REGISTERED;
                    list.ensureCapacity(numbersChecked.length);

                    for (String number : numbersChecked) {
                        final String numberAsE164 = NumberUtil.getNumberAsE164(number);
                        if (!list.contains(numberAsE164)) {
                            list.add(new Registration(numberAsE164, registered));
                        }
                    }
                }

            } catch (JSONException e) {
                // A parse error is logged, and the entries added before it are still returned.
                Log.w(TAG, e);
            }
        }

        return list;
    }

    @Override
    public void saveAdditionalParcelData(Bundle data) {
        // Only the checked numbers are stored under this key; the restore hook below reads the
        // same key back.
        data.putStringArray(PARCEL_NUMBERS_TO_CHECK, numbersChecked);
    }

    @Override
    public void restoreAddtionalParcelData(Bundle data) {
        numbersChecked = data.getStringArray(PARCEL_NUMBERS_TO_CHECK);
    }

    @Override
    protected RegistrationServiceAction getAction(String actionString) {
        return RegistrationServiceAction.create(actionString);
    }


}
