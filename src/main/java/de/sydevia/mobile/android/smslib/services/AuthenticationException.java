package de.sydevia.mobile.android.smslib.services;

/**
 * Thrown when the service needs to authenticate with the server.
 * Keeps the number of authentication tries and the related response.
 */
public class AuthenticationException extends org.apache.http.auth.AuthenticationException {

	/**
	 * Identifier for serialization.
	 */
	private static final long serialVersionUID = -4382836869240935270L;

	/**
	 * Default detail message. getMessage appends the try count, e.g. "Need to authenticate (number
	 * of tries: 2)".
	 */
	private static final String NEED_TO_AUTHENTICATE = "Need to authenticate";

	/**
	 * The {@link AuthenticationResponse} related to this exception, may be {@code null}.
	 */
	private final AuthenticationResponse response;

	/**
	 * The number of times the service did try to authenticate with the server.
	 */
	private int numberOfTries = 0;

	/**
	 * Constructor, MUST set the {@link #numberOfTries} count to a value.
	 *
	 * @param response the relevant http authentification response
	 * @param message the detail message
	 * @param numberOfTries how much times the service tried to authenticate with the server
	 */
	public AuthenticationException(AuthenticationResponse response, String message, int numberOfTries) {
		super(message);

		// Stored without a range check. setNumberOfTries can change it later.
		this.numberOfTries = numberOfTries;
		this.response = response;
	}

	/**
	 * Constructor, MUST set the {@link #numberOfTries} count to a value.
	 *
	 * @param message the detail message
	 * @param numberOfTries how much times the service tried to authenticate with the server
	 */
	public AuthenticationException(String message, int numberOfTries) {
		super(message);

		// No response on this path, so getResponse returns null.
		this.response = null;
		this.numberOfTries = numberOfTries;
	}

	/**
	 * Default constructor, will set the number of tries ({@link #numberOfTries}) to zero.
	 */
	public AuthenticationException() {
		this(NEED_TO_AUTHENTICATE, 0);
	}

	public AuthenticationException(String message) {
		this(NEED_TO_AUTHENTICATE + "/" + message, 0);
	}

	/**
	 * @param numberOfTries
	 * @see {@link AuthenticationException#AuthenticationException(String, int)}
	 */
	public AuthenticationException(int numberOfTries) {
		this(NEED_TO_AUTHENTICATE, numberOfTries);
	}

	/**
	 * @param response
	 * @param numberOfTries
	 * @see {@link AuthenticationException#AuthenticationException(AuthenticationResponse, String, int)}
	 */
	public AuthenticationException(AuthenticationResponse response, int numberOfTries) {
		this(response, NEED_TO_AUTHENTICATE, numberOfTries);
	}

	public AuthenticationResponse getResponse() {
		return this.response;
	}

	public int getNumberOfTries() {
		return this.numberOfTries;
	}

	/**
	 * @param numberOfTries the number of tries for authentification with the server
	 */
	public void setNumberOfTries(int numberOfTries) {
		this.numberOfTries = numberOfTries;
	}

	@Override
	public String getMessage() {
		// Built on every call, so the count shown reflects any later setNumberOfTries call.
		return super.getMessage() + " (number of tries: " + this.numberOfTries + ")";
	}
}
