package de.sydevia.mobile.android.smslib.services.number;

import android.os.Parcelable;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;

import de.sydevia.mobile.android.smslib.model.VerifiedNumber;
import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to one number service action. For VERIFY_NUMBER, success depends on the body and not
 * only on the HTTP status.
 */
public class NumberVerificationServiceResponse extends AbstractServiceResponse<INumberServiceAction> {

  private static final String JSON_NUMBER_VERIFICATION = "verification";

  private static final long serialVersionUID = -6290027670294730173L;

  public NumberVerificationServiceResponse(INumberServiceAction action) {
    super(action);
  }

  public NumberVerificationServiceResponse(INumberServiceAction action, HttpResponse httpResponse) {
    super(action, httpResponse);
  }

  public NumberVerificationServiceResponse(Parcelable in) {
    super(in);
  }

  @Override
  protected void onSetResponse() {
    // Success for VERIFY_NUMBER is taken from the body's "verification" flag, replacing any
    // earlier value.
    if (action == NumberVerificationServiceAction.VERIFY_NUMBER) {
      // Set the verify flag
      this.isSuccess = isNumberVerifcationValid();
    }
  }

  @Override
  protected INumberServiceAction getAction(String string) {
    return NumberVerificationServiceAction.create(string);
  }

  public String getErrorExplaination() {
    return this.responseBody;
  }

  /**
   * <p>
   * Returns if the verification informations are correct and valid.
   * </p>
   * <p>
   * This is, when the response body is a json string and the json contains an element {@link NumberVerificationServiceResponse#JSON_NUMBER_VERIFICATION} being <b>true</b>.
   * </p>
   *
   * @return true if the codes are verified and correct, false otherwise
   */
  public boolean isNumberVerifcationValid() {
    // An empty body, invalid JSON or a missing key all give false.
    boolean isVerified = false;

    if (!TextUtils.isEmpty(this.responseBody)) {
      try {
        JSONObject jsonObject = new JSONObject(this.responseBody);
        isVerified = jsonObject.optBoolean(JSON_NUMBER_VERIFICATION, false);
      } catch (JSONException e) {
        // no problem, we are just catching the json exception here
      }
    }

    return isVerified;
  }

  /**
   * <p>
   * Returns all verified numbers from the service as a {@link VerifiedNumberList}, parsed from the response body.
   * </p>
   *
   * @return a {@link VerifiedNumberList} with zero or more members; if there are no verified numbers or if errors
   * occur an empty list is returned
   */
  public VerifiedNumberList getVerifiedNumbers() {
    // An empty body gives an empty list. The result is never null.
    VerifiedNumberList numbers = new VerifiedNumberList();

    if (!TextUtils.isEmpty(this.responseBody)) {
      try {
        JSONObject json = new JSONObject(this.responseBody);
        numbers.addServiceNumber(json, true);
      } catch (JSONException e) {
        // we had a problem while parsing the numbers better discard any partly verified numbers from the list
        numbers = new VerifiedNumberList();
      }
    }

    return numbers;
  }

  /**
   * Returns the number as a {@link VerifiedNumber} object or being <code>null</code> if an error occurs.
   * @return the verified number or <code>null</code>
   */
  public VerifiedNumber getVerifiedNumber() {
    VerifiedNumber verifiedNumber = null;
    if (!TextUtils.isEmpty(responseBody)) {
      try {
        verifiedNumber = getE164NumberFromResponse();
      } catch (JSONException | NumberParseException e) {
        // the response could not be parsed, null is returned
      }
    }

    return verifiedNumber;
  }

  /**
   * Expects a JSON object with "number" and optional "numberVerifyState" and "defaultNumber". A
   * missing "number" throws JSONException. The number is converted to E.164 before wrapping.
   */
  private VerifiedNumber getE164NumberFromResponse() throws JSONException, NumberParseException {
    JSONObject jsonObj = new JSONObject(responseBody);
    String number = jsonObj.getString(VerifiedNumber.JsonNode.number.name());
    // Verified only when the state string equals VERIFIED exactly. The comparison is
    // case-sensitive, and a missing state counts as not verified.
    boolean isVerified = VerifiedNumber.JsonValue.VERIFIED.name().equals(jsonObj.optString(VerifiedNumber.JsonNode.numberVerifyState.name(), ""));
    boolean isDefault = jsonObj.optBoolean(VerifiedNumber.JsonNode.defaultNumber.name(), false);

    String eNumber = NumberUtil.getNumberAsE164(number);
    VerifiedNumber verifiedNumber = new VerifiedNumber(eNumber, isVerified, isDefault);
    return verifiedNumber;
  }

}
