/*
 * Builds Bundles that carry a "title" and a "message" string for error dialogs, and fills
 * AlertDialogs from them. The response overloads first hand the response to
 * SmsApplication.handleServiceResult. They then derive the message from the response's error
 * through ServiceErrorFactory. Two cases get special wording: a failed authentication, and a
 * submission where every recipient number was not found. The two bundle keys link the create
 * methods to the apply methods, and messages are later parsed as HTML.
 */
package de.sydevia.mobile.android.smslib.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import app.messaging.notify.ImmutableEntry;
import app.sms.ui.SmsApplication;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.ServiceErrors;
import de.sydevia.mobile.android.smslib.services.ServiceFault;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;

import java.util.List;

public class DialogHelper {
	public static final int DIALOG_NO_NETWORK_CONNECTION = 1000;
	public static final int DIALOG_SERVER_NOT_REACHABLE = 1001;

	/**
	 * Reports nothing to SmsApplication, unlike the response overloads. toString() flattens the
	 * factory's CharSequence, so any styling spans are lost and only markup written as text
	 * survives for Html.fromHtml.
	 */
	public static Bundle createErrorBundle(final Context aContext,
			final de.sydevia.mobile.android.smslib.services.ServiceError aError) {
		Bundle data;

		data = new Bundle();
		data.putString("title", aContext.getString(R.string.service_error_title));
		data.putString("message", getErrorMessage(aContext, aError).toString());

		return data;
	}

	/**
	 * Java picks the overload from the argument's compile-time type. An AuthenticationResponse or
	 * FreemessageServiceResponse held in an AbstractServiceResponse variable therefore lands here
	 * and misses its specific wording.
	 */
	public static Bundle createErrorBundle(final Context aContext,
			final de.sydevia.mobile.android.smslib.services.AbstractServiceResponse<? extends ServiceFault> aResponse) {
		Bundle data;
		CharSequence errorMsg;

		// send error report
		SmsApplication.getInstance().handleServiceResult(aResponse);

		// setup title
		data = new Bundle();
		data.putString("title", aContext.getString(R.string.service_error_title));

		// setup message
		errorMsg = createErrorMessageForDialog(aContext, aResponse);
		data.putString("message", errorMsg.toString());

		return data;
	}

	public static Bundle createErrorBundle(final Context aContext,
			final de.sydevia.mobile.android.smslib.services.AuthenticationResponse aResponse) {
		Bundle data;
		CharSequence errorMsg;
		Throwable t;

		// send error report
		SmsApplication.getInstance().handleServiceResult(aResponse);

		// setup message
		t = aResponse.getThrowable();
		data = new Bundle();
		// An AuthenticationException gets a message formatted with its try count (for example, 3
		// fills the string's format argument) and is also passed to reportCrash. Any other
		// throwable, including null, falls back to the generic error text for the response.
		if (t instanceof de.sydevia.mobile.android.smslib.services.AuthenticationException) {
			int numberOfTries;

			numberOfTries = ((de.sydevia.mobile.android.smslib.services.AuthenticationException) t)
					.getNumberOfTries();
			errorMsg = aContext
					.getResources()
					.getString(
							R.string.service_error_could_not_authenticate,
							numberOfTries);

			SmsApplication.getInstance().reportCrash(t,
					"Couldn't authenticate.");
		}
		else {
			errorMsg = createErrorMessageForDialog(aContext, aResponse);
		}

		// setup title
		data.putString("title", aContext.getString(R.string.service_error_title));

		data.putString("message", errorMsg.toString());

		return data;
	}

	public static Bundle createErrorBundle(final Context aContext,
			final de.sydevia.mobile.android.smslib.services.freemessage.FreemessageServiceResponse aResponse) {
		Bundle data;
		CharSequence errorMsg;
		List<ImmutableEntry<String, de.sydevia.mobile.android.smslib.services.ServiceError>> submissionError;

		// send error report
		SmsApplication.getInstance().handleServiceResult(aResponse);

		// setup title
		data = new Bundle();
		data.putString("title", aContext.getString(R.string.service_error_title));

		// setup message
		submissionError = aResponse.getSubmissionErrors();
		{
			// Starts false for an empty error list, so the response's own error message is used.
			boolean isAllPhonenumberNotFound = !submissionError.isEmpty();
			// The flag stays true only if every entry's error equals one of the two not-found
			// errors. For example, three entries that are all phoneNumberNotFound give true with
			// quantity 3, while a single other error among them gives false and the response's
			// overall error text.
			for (ImmutableEntry<String, de.sydevia.mobile.android.smslib.services.ServiceError> err : submissionError) {
				de.sydevia.mobile.android.smslib.services.ServiceError serr = err.getValue();
				// equals is called on each entry's value, so a null error in the list throws.
				isAllPhonenumberNotFound &= serr.equals(ServiceErrors.phoneNumberNotFound)
						|| serr.equals(ServiceErrors.phoneNumberNotFoundCompact);
			}
			if (isAllPhonenumberNotFound) {
				// The count only selects the plural form; no format arguments are passed to
				// getQuantityString.
				errorMsg = aContext
						.getResources()
						.getQuantityString(
								R.plurals.service_error_phone_number_not_found,
								submissionError.size());
			}
			else {
				errorMsg = createErrorMessageForDialog(aContext, aResponse);
			}
		}

		data.putString("message", errorMsg.toString());

		return data;
	}

	/**
	 * Creates the error message for a service response which could be used in
	 * an Dialog or AlertDialog
	 *
	 * @param aResponse
	 *            The errouneous ServiceResponse
	 *
	 * @return The error message
	 */
	private static CharSequence createErrorMessageForDialog(final Context aContext,
			final AbstractServiceResponse<? extends ServiceFault> aResponse) {
		CharSequence errorMsg;
		de.sydevia.mobile.android.smslib.services.ServiceError serviceErrorType;

		serviceErrorType = aResponse.getError();

		errorMsg = getErrorMessage(aContext, serviceErrorType);

		return errorMsg;
	}

	private static CharSequence getErrorMessage(final Context aContext,
			final de.sydevia.mobile.android.smslib.services.ServiceError aError) {
		return ServiceErrorFactory.getErrorMessage(aContext, aError);
	}

	/**
	 * Expects a bundle from createErrorBundle. The OK button has a null listener, so it only closes the
	 * dialog.
	 */
	public static void setupDialogFromBundle(final AlertDialog.Builder aBuilder, final Bundle aParams) {
		aBuilder.setCancelable(true);
		aBuilder.setTitle(aParams.getString("title"));
		// The message is parsed as HTML, so any <, > or & in it act as markup rather than literal
		// text.
		aBuilder.setMessage(Html.fromHtml(aParams.getString("message")));
		aBuilder.setPositiveButton(R.string.ok, null);
	}

	/**
	 * Updates a dialog that is already built: a missing key leaves that part unchanged. The button
	 * and the cancelable flag set by setupDialogFromBundle are not touched.
	 */
	public static void applyBundleToDialog(final AlertDialog aDialog, final Bundle aParams) {
		if (aParams.containsKey("title")) {
			aDialog.setTitle(aParams.getString("title"));
		}
		if (aParams.containsKey("message")) {
			aDialog.setMessage(Html.fromHtml(aParams.getString("message")));
		}
	}

	/**
	 * Unlike the bundle methods, the no-network and server-unreachable dialogs take fixed string
	 * resources and do not pass them through Html.fromHtml.
	 */
	public static void setupNoNetworkDialog(final AlertDialog.Builder aBuilder) {
		aBuilder.setCancelable(true);
		aBuilder.setTitle(R.string.dialog_no_network_connection_title);
		aBuilder.setMessage(R.string.dialog_no_network_connection);
		aBuilder.setPositiveButton(R.string.ok, null);
	}

	public static void createServerUnreachableDialog(final AlertDialog.Builder aBuilder) {
		aBuilder.setCancelable(true);
		aBuilder.setTitle(R.string.dialog_server_not_reachable_title);
		aBuilder.setMessage(R.string.dialog_server_not_reachable);
		aBuilder.setPositiveButton(R.string.ok, null);
	}
}
