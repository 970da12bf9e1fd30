/*
 * Deprecated classification of an HttpURLConnection result as OK, ERROR or AUTH_ERROR, carrying
 * status code, message, the X-UI-Enhanced-Status header, a numeric mapping of that header, the
 * body and a request type. factory reads all of these from the connection and stores them on the
 * enum constant it returns. Each constant is one shared instance, so every call overwrites that
 * constant's fields, and an earlier result of the same constant then shows the newest values.
 * Fields a call does not set, such as requestType when request is null, keep values from earlier
 * calls.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

@Deprecated
public enum OldResponse {
    
    OK(Type.OKAY),
    ERROR(Type.ERROR),
    AUTH_ERROR(Type.ERROR);
    
    private Type type;
    /**
     * -1 until a factory call stores the real status; toString omits it while it is -1.
     */
    private int code = -1;
    private String gmxError = "";
    /**
     * -1 when the last call saw no X-UI-Enhanced-Status header, 0 for a header value not in the
     * list.
     */
    private int gmxErrorCode = -1;
    private String msg = "";
    private String responseBody="";
    private String requestType="";
    
    private void setMsg(String msg) {
        this.msg = msg;
    }
    
    /**
     * 
     * @return Returns the HTTP Message Associated with this Response
     */
    public String getMsg() {
        return msg;
    }
    
    private void setCode(int code) {
        this.code = code;
    }
    
    /**
     * 
     * @return Returns the HTTP Response Code such as 200, 400 etc.
     */
    public int getCode() {
        return code;
    }
    
    private void setGMXError(String error) {
        gmxError = error;
    }
    
    public String getGMXError() {
        return gmxError;
    }
    
    /**
     * Case-insensitive lookup of the header value, e.g. "phone_number_format" gives 2 and any
     * unlisted value gives 0.
     */
    private void setGMXErrorCode (String gmxError) {
        if (gmxError.equalsIgnoreCase("INTERNAL_SERVER_ERROR")){
            gmxErrorCode = 1;
        } else if (gmxError.equalsIgnoreCase("PHONE_NUMBER_FORMAT")) {
            gmxErrorCode = 2;
        } else if (gmxError.equalsIgnoreCase("PHONE_NUMBER_BLOCKED")) {
            gmxErrorCode = 1;
        } else if (gmxError.equalsIgnoreCase("ILLEGAL_ARGUMENT")) {
            gmxErrorCode = 3;
        } else if (gmxError.equalsIgnoreCase("BILLING_ACCOUNT_BLOCKED")) {
            gmxErrorCode = 4;
        } else if (gmxError.equalsIgnoreCase("BILLING_ACCOUNT_NO_MAIL_CONTRACT")) {
            gmxErrorCode = 5;
        } else if (gmxError.equalsIgnoreCase("BILLING_ACCOUNT_PAYMENT_BLACKLISTED")) {
            gmxErrorCode = 6;
        } else if (gmxError.equalsIgnoreCase("BILLING_ACCOUNT_NO_VALID_PAYMENT")) {
            gmxErrorCode = 7;
        } else {
            gmxErrorCode = 0;
        }
    }

    public int getGMXErrorCode() {
        return gmxErrorCode;
    }
    
    public Type getType() {
        return type;
    }
    
    private OldResponse(Type t) {
        this.type = t;
    }
    
    /**
     * Returns null if the first getResponseCode call throws, since ret is still unset then; a
     * later IOException returns the constant with whatever was stored so far.
     */
    public static OldResponse factory(HttpURLConnection con, int auth_error_codes, String request) {
        OldResponse ret = null;
        BufferedInputStream in = null;
        try {
            // Compares the decimal text, so codes such as 200 or 204 are OK; auth_error_codes is
            // one code, e.g. 401, checked only for responses that are not 2xx.
            if (String.valueOf(con.getResponseCode()).startsWith("2")) {
                ret = OldResponse.OK;
            } else if (con.getResponseCode() == auth_error_codes){
                ret = OldResponse.AUTH_ERROR;
            } else {
                ret = OldResponse.ERROR;
            }
            ret.setCode(con.getResponseCode());
            ret.setMsg(con.getResponseMessage());
            String gmxError = con.getHeaderField("X-UI-Enhanced-Status");
            if (gmxError != null) {
                ret.setGMXError(gmxError);
                ret.setGMXErrorCode(ret.getGMXError());
            } else {
                ret.setGMXError("");
                ret.gmxErrorCode = -1;
            }
            // Successful responses read the normal stream, all others the error stream.
            if (ret == OldResponse.OK) {
                in = new BufferedInputStream(con.getInputStream(), 8192);
            } else {
                in = new BufferedInputStream(con.getErrorStream(), 8192);
            }
            if (null != in) {
                final StringBuilder msg = new StringBuilder();
                int c;
                // Each byte becomes one char, so a two-byte UTF-8 character turns into two chars.
                while ((c = in.read()) != -1) {
                    msg.append((char) c);
                }
                in.close();
                ret.setResponseBody(msg.toString());
            }
            if (request != null) {
                ret.setRequestType(request);
            }
        } catch (IOException ioe) {
            // return what has been read so far
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    // ignore that
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Coarse type of a response.
     */
    public static enum Type {
        ERROR,
        OKAY;
    }
    
    private void setResponseBody(String responseBody) {
        this.responseBody= responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
    
    private void setRequestType(String requestType) {
        this.requestType= requestType;
    }

    public String getRequestType() {
        return requestType;
    }
    
    
    /**
     * Joins the parts with " - " and skips unset ones, e.g. "ERROR - 500 - Internal Server Error -
     * ILLEGAL_ARGUMENT".
     */
    @Override
    public String toString () {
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
        }
        
        if (getCode() != -1)
            ret = ret.concat(" - ").concat(String.valueOf(getCode()));
        
        if (getMsg() != null && getMsg().length() > 0)
            ret = ret.concat(" - ").concat(getMsg());
        
        if (getGMXError() != null && getGMXError().length() > 0)
            ret = ret.concat(" - ").concat(getGMXError());
        
        return ret;
    }
}
