/*
 * Classifies an HTTP response as one of three Response constants: OK, ERROR or AUTH_ERROR. It then
 * stores on that constant the status line, the X-UI-Enhanced-Status header with a numeric code
 * derived from it, the body text and the caller's action. handleResponse goes through
 * handleResponseWithBody, which first runs handleResponseWithoutBody to choose and fill the
 * constant, then adds the body and request type. Because results live in enum constants, every
 * handler instance and every call shares them, and each handled response overwrites the fields of
 * the constant it maps to.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class GMXResponseHandler implements ResponseHandler<GMXResponseHandler.Response> {
    private static final String                   TAG                                                = "GMXResponseHandler";
    private static final boolean                  DEBUG                                              = false;
    private static final String                   MESSAGE_AUTHENTICATION_ERROR                       = "AUTHENTICATION_ERROR";
    /**
     * Constant chosen by the latest handle call; handleResponseWithBody relies on
     * handleResponseWithoutBody having set it.
     */
    private              Response                 response;
    /**
     * Status code treated as an authentication failure. It stays 0 until setAuthErrorCode is
     * called, so until then no response becomes AUTH_ERROR.
     */
    private              int                      autherrorcode;

    // This field is dangerous for simultaneous requests :-/
    private String action;


    /**
     * As enum constants, these carry mutable fields that keep the values of the last response
     * mapped to each of them. A field that a call does not overwrite keeps its earlier value, as
     * requestType does when no action is set.
     */
    public enum Response {

        OK(ResponseType.OKAY), ERROR(ResponseType.ERROR), AUTH_ERROR(ResponseType.ERROR);
        /**
         * -1 means no status has been recorded; toString then leaves out the first ' - code' part.
         */
        private int          code        = -1;
        private String       gmxError    = "";                       //value of the X-UI-Enhanced-Status header
        /**
         * -1 means there was neither a header nor an authentication error; 0 means a header value
         * that matched none of the known names.
         */
        private int          gmxErrorCode= -1;
        private String       msg         = "";                       //reason phrase of the status line
        private String       responseBody= "";
        private String       requestType = "";                       //the action of the request
        private ResponseType type;

        Response(final ResponseType type) {
            this.type = type;
        }

        private void setMsg(final String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        private void setCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private void setGMXError(final String error) {
            this.gmxError = error;
        }

        public String getGMXError() {
            return gmxError;
        }


        /**
         * The first seven names must match whole, ignoring case. The last three are matched by
         * case-sensitive prefix, so 'BILLING_ACCOUNT_EXHAUSTED_X' gives 9 while
         * 'billing_account_exhausted' gives 0. Any other value, including AUTHENTICATION_ERROR,
         * gives 0.
         */
        private void setGMXErrorCode(String gmxError) {
            if (gmxError.equalsIgnoreCase("INTERNAL_SERVER_ERROR")) {
                this.gmxErrorCode = INTERNAL_SERVER_ERROR;
            }
            else if (gmxError.equalsIgnoreCase("PHONE_NUMBER_FORMAT")) {
                this.gmxErrorCode = PHONE_NUMBER_FORMAT_ERROR;
            }
            else if (gmxError.equalsIgnoreCase("PHONE_NUMBER_BLOCKED")) {
                this.gmxErrorCode = PHONE_NUMBER_BLOCKED_ERROR;
            }
            else if (gmxError.equalsIgnoreCase("ILLEGAL_ARGUMENT")) {
                this.gmxErrorCode = ILLEGAL_ARGUMENT_ERROR;
            }
            else if (gmxError.equalsIgnoreCase("BILLING_ACCOUNT_BLOCKED")) {
                this.gmxErrorCode = BILLING_ACCOUNT_BLOCKED_ERROR;
            }
            else if (gmxError.equalsIgnoreCase("BILLING_ACCOUNT_NO_MAIL_CONTRACT")) {
                this.gmxErrorCode = BILLING_ACCOUNT_NO_MAIL_CONTRACT_ERROR;
            }
            else if (gmxError.equalsIgnoreCase("BILLING_ACCOUNT_PAYMENT_BLACKLISTED")) {
                this.gmxErrorCode = BILLING_ACCOUNT_PAYMENT_BLACKLISTED_ERROR;
            }
            else if (gmxError.startsWith("BILLING_ACCOUNT_NO_VALID_PAYMENT")) {
                this.gmxErrorCode = BILLING_ACCOUNT_NO_VALID_PAYMENT_ERROR;
            }
            else if (gmxError.startsWith("BILLING_ACCOUNT_EXHAUSTED")) {
                this.gmxErrorCode = BILLING_ACCOUNT_EXHAUSTED;
            }
            else if (gmxError.startsWith("BILLING_ACCOUNT_UNKNOWN_USER")) {
                this.gmxErrorCode = BILLING_ACCOUNT_UNKNOWN_USER;
            }
            else {
                this.gmxErrorCode = 0;
            }
        }

        public int getGMXErrorCode() {
            return gmxErrorCode;
        }

        public ResponseType getResponseType() {
            return type;
        }

        private void setResponseBody(final String responseBody) {
            this.responseBody = responseBody;
        }

        public String getResponseBody() {
            return responseBody;
        }

        public void setRequestType(final String requestType) {
            this.requestType = requestType;
        }

        public String getRequestType() {
            return requestType;
        }

        /**
         * Builds the name, then ' - code' if set, ' - reason' if non-empty, ' - x-ui: header' if
         * non-empty, then always a space, the code and the body. Example: ERROR with 404, 'Not
         * Found', header 'ILLEGAL_ARGUMENT' and body 'x' gives 'ERROR - 404 - Not Found - x-ui:
         * ILLEGAL_ARGUMENT 404 x'.
         */
        public String toString() {
            String ret;
            switch (this) {
                case OK:
                    ret = "OK";
                    break;
                case AUTH_ERROR:
                    ret = "AUTH_ERROR";
                    break;
                case ERROR:
                    ret = "ERROR";
                    break;

                default:
                    ret = "UNKNOWN ERROR";
                    break;
            }

            if (getCode() != -1)
                ret = ret.concat(" - ").concat(String.valueOf(getCode()));

            if (getMsg() != null && getMsg().length() > 0)
                ret = ret.concat(" - ").concat(getMsg());

            if (this.getGMXError() != null && this.getGMXError().length() > 0)
                ret = ret.concat(" - x-ui: ").concat(getGMXError());

            ret += " " + code + " " + responseBody;

            return ret;
        }

        /**
         * OK maps to OKAY, while ERROR and AUTH_ERROR both map to ERROR.
         */
        @Deprecated
        public enum ResponseType {ERROR, OKAY}
    }

    /**
     * Entry point of the ResponseHandler contract; it always reads the body, and an IOException
     * while reading is caught below rather than thrown.
     */
    public Response handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
        return handleResponseWithBody(response);
    }

    public Response handleResponseWithoutBody(final HttpResponse response) {
        this.response = null;
        // Any status whose decimal form begins with '2' (200 to 299) is OK. This test runs first,
        // so an auth error code in that range never produces AUTH_ERROR.
        if (String.valueOf(response.getStatusLine().getStatusCode()).startsWith("2")) {
            this.response = Response.OK;
        } else if (response.getStatusLine().getStatusCode() == getAutherrorcode()) {
            this.response = Response.AUTH_ERROR;
        } else {
            this.response = Response.ERROR;
        }

        // Code and reason are written onto the shared constant, replacing the values an earlier
        // response left there.
        this.response.setCode(response.getStatusLine().getStatusCode());
        this.response.setMsg(response.getStatusLine().getReasonPhrase());

        // The header value takes precedence. Only without a header does AUTH_ERROR get the fixed
        // AUTHENTICATION_ERROR text, whose derived code is 0 because no known name matches it.
        Header gmxError = response.getFirstHeader("X-UI-Enhanced-Status");
        if (gmxError != null) {
            this.response.setGMXError(gmxError.getValue());
            this.response.setGMXErrorCode(this.response.getGMXError());
        } else if (this.response == Response.AUTH_ERROR) {
            this.response.setGMXError(MESSAGE_AUTHENTICATION_ERROR);
            this.response.setGMXErrorCode(MESSAGE_AUTHENTICATION_ERROR);
        } else {
            // Resets both fields so no earlier response's values remain; -1 is assigned directly
            // because setGMXErrorCode never produces it.
            this.response.setGMXError("");
            this.response.gmxErrorCode = -1;
        }

        return this.response;
    }

    public Response handleResponseWithBody(final HttpResponse response) {
        // Must run first: it chooses and fills this.response, which the lines below write into.
        handleResponseWithoutBody(response);
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Reads the whole entity into memory and converts it to text; a missing entity
                // gives an empty body.
                BufferedHttpEntity bhe = new BufferedHttpEntity(entity);
                this.response.setResponseBody(EntityUtils.toString(bhe));
            } else {
                this.response.setResponseBody("");
            }
        } catch (IllegalStateException e) {
            // On a read failure the body holds the exception's message instead, which may be null.
            this.response.setResponseBody(e.getMessage());
        } catch (IOException e) {
            this.response.setResponseBody(e.getMessage());
        }

        // Only a non-null action overwrites requestType; otherwise the constant keeps whatever an
        // earlier call stored.
        if (getAction() != null) this.response.setRequestType(getAction());

        return this.response;

    }

    /* error codes */
    public static final int INTERNAL_SERVER_ERROR = 1;
    public static final int PHONE_NUMBER_FORMAT_ERROR = 2;
    public static final int PHONE_NUMBER_BLOCKED_ERROR = 3;
    public static final int ILLEGAL_ARGUMENT_ERROR = 4;

    /**
     * Values 1 to 10 are the codes setGMXErrorCode can assign from the header, besides 0 for an
     * unknown name and -1 when there is no header.
     */
    public static final int BILLING_ACCOUNT_BLOCKED_ERROR = 5;
    public static final int BILLING_ACCOUNT_NO_MAIL_CONTRACT_ERROR = 6;
    public static final int BILLING_ACCOUNT_PAYMENT_BLACKLISTED_ERROR = 7;
    public static final int BILLING_ACCOUNT_NO_VALID_PAYMENT_ERROR = 8;
    public static final int BILLING_ACCOUNT_EXHAUSTED = 9;
    public static final int BILLING_ACCOUNT_UNKNOWN_USER = 10;

    private int getAutherrorcode() {
        return autherrorcode;
    }

    /**
     * Any response with exactly this status code, outside the 2xx range, becomes AUTH_ERROR.
     */
    public void setAuthErrorCode(int autherrorcode) {
        this.autherrorcode = autherrorcode;
    }


    public String getAction() {
        return action;
    }

    /**
     * Kept on the handler rather than per request, and copied into requestType by the next
     * handleResponseWithBody call.
     */
    public void setAction(String action) {
        this.action = action;
    }
}
