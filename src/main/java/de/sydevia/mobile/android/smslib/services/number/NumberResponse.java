/*
 * Wraps a number-service response whose body may be a single number, a JSON number list or a JSON
 * object with a "verification" flag. For the verify-number operation, success is replaced by that
 * flag once the response arrives.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.os.Parcelable;
import android.text.TextUtils;

import app.data.model.PhoneNumberList2;

import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberResponse extends AbstractServiceResponse<NumberOperation> {

  public NumberResponse(Parcelable parcelable) {
    super(parcelable);
  }

  public NumberResponse(NumberOperation httpOperation) {
    super(httpOperation);
  }

  @Override
  protected NumberOperation parseAction(String action) {
    return NumberVerificationOperation.fromAction(action);
  }

  @Override
  protected void onResponseReceived() {
    if (action == NumberVerificationOperation.VERIFY_NUMBER) {
      success = isVerificationRequest();
    }
  }

  public String getNumber() {
    return body;
  }

  public PhoneNumberList2 getNumbers() {
    PhoneNumberList2 numbers = new PhoneNumberList2();
    if (!TextUtils.isEmpty(body)) {
      try {
        numbers.parseFromJson(new JSONObject(body), true);
      } catch (JSONException e) {
        // A parse failure discards whatever parseFromJson may already have added and returns an
        // empty list, the same as an empty body.
        numbers = new PhoneNumberList2();
      }
    }
    return numbers;
  }

  public boolean isVerificationRequest() {
    if (!TextUtils.isEmpty(body)) {
      try {
        // A missing key, an empty body and malformed JSON all read as false.
        return new JSONObject(body).optBoolean("verification", false);
      } catch (JSONException e) {
        return false;
      }
    }
    return false;
  }

}
