/*
 * Maps an HTTP response to one of three Status constants and fills that constant with the status
 * code, reason phrase, X-UI-Enhanced-Status header, a parsed error code and the body text.
 * HttpClient calls handleResponse, which runs processResponse. That method first runs
 * applyResponse to pick and fill the constant, then reads the body and copies uiStatus in.
 * setAuthErrorStatusCode and setUiStatus take effect only for responses handled after them. Each
 * constant is one shared instance, so its fields hold whatever the latest response mapped to it
 * wrote.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpResultHandler implements ResponseHandler<HttpResultHandler.Status> {
    private Status result;
    private String uiStatus;
    /**
     * The status code treated as an authentication failure. It is 0 until set, so no ordinary
     * status maps to AUTH_ERROR before setAuthErrorStatusCode runs.
     */
    private int authErrorStatusCode;

    public enum Status {
        OK(Outcome.OKAY),
        ERROR(Outcome.ERROR),
        AUTH_ERROR(Outcome.ERROR);

        private int httpStatusCode;
        private String xUiStatus;
        private int errorCode;
        private String reasonPhrase;
        private String body;
        private String enhancedStatus;
        private Outcome outcome;

        /**
         * Two-way view of the result: OK maps to OKAY, while ERROR and AUTH_ERROR both map to
         * ERROR.
         */
        @Deprecated
        public enum Outcome {
            ERROR,
            OKAY
        }

        Status(Outcome outcome) {
            // -1 and empty strings mark values not yet set; toString skips the status part while
            // the code is -1.
            this.httpStatusCode = -1;
            this.xUiStatus = "";
            this.errorCode = -1;
            this.reasonPhrase = "";
            this.body = "";
            this.enhancedStatus = "";
            this.outcome = outcome;
        }

        private void setHttpStatusCode(int statusCode) {
            this.httpStatusCode = statusCode;
        }

        private void setXUiStatus(String xUiStatus) {
            this.xUiStatus = xUiStatus;
        }

        private void parseErrorCode(String xUiStatus) {
            // The first seven names are compared whole and ignoring case. The last three are
            // case-sensitive prefixes, so "BILLING_ACCOUNT_EXHAUSTED_DAILY" gives 9 but
            // "billing_account_exhausted" gives 0. Any other text, including AUTHENTICATION_ERROR,
            // gives 0.
            if (xUiStatus.equalsIgnoreCase("INTERNAL_SERVER_ERROR")) {
                this.errorCode = 1;
            } else if (xUiStatus.equalsIgnoreCase("PHONE_NUMBER_FORMAT")) {
                this.errorCode = 2;
            } else if (xUiStatus.equalsIgnoreCase("PHONE_NUMBER_BLOCKED")) {
                this.errorCode = 3;
            } else if (xUiStatus.equalsIgnoreCase("ILLEGAL_ARGUMENT")) {
                this.errorCode = 4;
            } else if (xUiStatus.equalsIgnoreCase("BILLING_ACCOUNT_BLOCKED")) {
                this.errorCode = 5;
            } else if (xUiStatus.equalsIgnoreCase("BILLING_ACCOUNT_NO_MAIL_CONTRACT")) {
                this.errorCode = 6;
            } else if (xUiStatus.equalsIgnoreCase("BILLING_ACCOUNT_PAYMENT_BLACKLISTED")) {
                this.errorCode = 7;
            } else if (xUiStatus.startsWith("BILLING_ACCOUNT_NO_VALID_PAYMENT")) {
                this.errorCode = 8;
            } else if (xUiStatus.startsWith("BILLING_ACCOUNT_EXHAUSTED")) {
                this.errorCode = 9;
            } else if (xUiStatus.startsWith("BILLING_ACCOUNT_UNKNOWN_USER")) {
                this.errorCode = 10;
            } else {
                this.errorCode = 0;
            }
        }

        private void setReasonPhrase(String reasonPhrase) {
            this.reasonPhrase = reasonPhrase;
        }

        private void setBody(String body) {
            this.body = body;
        }

        public int getHttpStatusCode() {
            return this.httpStatusCode;
        }

        public void setEnhancedStatus(String enhancedStatus) {
            this.enhancedStatus = enhancedStatus;
        }

        public String getXUiStatus() {
            return this.xUiStatus;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public String getReasonPhrase2() {
            return this.reasonPhrase;
        }

        public String getEnhancedStatus() {
            return this.enhancedStatus;
        }

        public String getBody() {
            return this.body;
        }

        public Outcome getOutcome() {
            return this.outcome;
        }

        @Override
        public String toString() {
            String s;
            switch (this) {
                case OK:
                    s = "OK";
                    break;
                case ERROR:
                    s = "ERROR";
                    break;
                case AUTH_ERROR:
                    s = "AUTH_ERROR";
                    break;
                default:
                    s = "UNKNOWN ERROR";
                    break;
            }
            // For ERROR with 404, "Not Found", x-ui NOT_FOUND and body "x", this builds "ERROR -
            // 404 - Not Found - x-ui: NOT_FOUND 404 x". The return line always appends the raw
            // code and body, even -1 and an empty body.
            if (getHttpStatusCode() != -1) {
                s = new StringBuilder(String.valueOf(s)).append(" - ").append(getHttpStatusCode()).toString();
            }
            if (!(getReasonPhrase2() == null || getReasonPhrase2().length() <= 0)) {
                s = new StringBuilder(String.valueOf(s)).append(" - ").append(getReasonPhrase2()).toString();
            }
            if (!(getXUiStatus() == null || getXUiStatus().length() <= 0)) {
                s = new StringBuilder(String.valueOf(s)).append(" - x-ui: ").append(getXUiStatus()).toString();
            }
            return s + " " + this.httpStatusCode + " " + this.body;
        }
    }

    private int getAuthErrorStatusCode() {
        return this.authErrorStatusCode;
    }

    public Status processResponse(HttpResponse httpResponse) {
        // applyResponse must run first because it picks the constant that the body and enhanced
        // status are then written into.
        applyResponse(httpResponse);
        try {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                // The body is copied into memory before being read as a string. On a read error
                // the exception's message, possibly null, becomes the body.
                entity = new BufferedHttpEntity(entity);
                this.result.setBody(EntityUtils.toString(entity));
            } else {
                this.result.setBody("");
            }
        } catch (IllegalStateException e) {
            this.result.setBody(e.getMessage());
        } catch (IOException e2) {
            this.result.setBody(e2.getMessage());
        }
        // With no uiStatus set, the enhanced status keeps whatever the shared constant last held.
        if (getUiStatus() != null) {
            this.result.setEnhancedStatus(getUiStatus());
        }
        return this.result;
    }

    public String getUiStatus() {
        return this.uiStatus;
    }

    public void setAuthErrorStatusCode(int authErrorStatusCode) {
        this.authErrorStatusCode = authErrorStatusCode;
    }

    public void setUiStatus(String uiStatus) {
        this.uiStatus = uiStatus;
    }

    public Status applyResponse(HttpResponse httpResponse) {
        this.result = null;
        // Any code whose decimal form starts with 2 counts as success, such as 200 or 204. The
        // auth check comes second, so a 2xx code is OK even if it equals authErrorStatusCode. For
        // example, 401 with authErrorStatusCode 401 gives AUTH_ERROR, while 500 gives ERROR.
        this.result = String.valueOf(httpResponse.getStatusLine().getStatusCode()).startsWith("2") ? Status.OK : httpResponse.getStatusLine().getStatusCode() == getAuthErrorStatusCode() ? Status.AUTH_ERROR : Status.ERROR;
        this.result.setHttpStatusCode(httpResponse.getStatusLine().getStatusCode());
        this.result.setReasonPhrase(httpResponse.getStatusLine().getReasonPhrase());
        Header header = httpResponse.getFirstHeader("X-UI-Enhanced-Status");
        if (header != null) {
            this.result.setXUiStatus(header.getValue());
            this.result.parseErrorCode(this.result.getXUiStatus());
        } else if (this.result == Status.AUTH_ERROR) {
            this.result.setXUiStatus("AUTHENTICATION_ERROR");
            this.result.parseErrorCode(this.result.getXUiStatus());
        } else {
            this.result.setXUiStatus("");
            this.result.errorCode = -1;
        }
        return this.result;
    }

    @Override
    public Status handleResponse(HttpResponse response) {
        // The ResponseHandler entry point HttpClient uses; it gives the same result as calling
        // processResponse directly.
        return processResponse(response);
    }
}
