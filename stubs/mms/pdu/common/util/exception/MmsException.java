/*
 * Stand-in for the MMS library's MmsException (mms.pdu.common.util.exception.MmsException),
 * written for this project from its callers; not the library's code.
 */
package mms.pdu.common.util.exception;

/**
 * Thrown when a row of the message store cannot be read as an MMS.
 */
public class MmsException extends Exception {

	private static final long serialVersionUID = 1L;

	public MmsException(String message) {
		super(message);
	}
}
