package de.sydevia.mobile.android.smslib.services;

import android.content.Context;

import app.resources2.StringResources;
import app.messaging.notify.AppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.StatusLine;

/**
 * Registry of {@link ServiceError}s and of handlers creating their messages.
 */
public final class ServiceErrorFactory {

	/**
	 * Created eagerly and reached only through the static methods.
	 */
	private static final ServiceErrorFactory instance = new ServiceErrorFactory();

	private final ServiceErrorSet errors;
	private final DefaultErrorHandler defaultHandler;
	private final HashMap<String, ErrorMessageFormatter> handlers;

	private static class DefaultErrorHandler implements ErrorMessageFormatter {

		@Override
		public boolean isHtml() {
			return false;
		}

		@Override
		public CharSequence formatCode(Context ctx, ServiceError error, int code) {
			return null;
		}

		@Override
		public String formatMessage(Context ctx, ServiceError error, CharSequence sb) {
			return ctx.getResources().getString(StringResources.service_error_undefined_error);
		}
	}

	/**
	 * add throws on duplicates instead of returning false, so each error can be registered only
	 * once.
	 */
	private static final class ServiceErrorSet extends CopyOnWriteArraySet<ServiceError> {
		private void reportDuplicate(ServiceError e) {
			throw new RuntimeException(e.toString() + " is already defined");
		}

		@Override
		public boolean add(ServiceError e) {
			if (!super.add(e)) {
				reportDuplicate(e);
			}
			AppLogger.logVerbose("ServiceErrorFactory", "added " + e);
			// Always true, because a duplicate has already thrown.
			return true;
		}
	}

	private ServiceErrorFactory() {
		this.errors = new ServiceErrorSet();
		defaultHandler = new DefaultErrorHandler();
		// Keyed by handler class name.
		handlers = new HashMap<String, ErrorMessageFormatter>(3);
		AppLogger.logVerbose("ServiceErrorFactory", "ready!");
	}

	/**
	 * Returns the registered error whose name matches the given name, ignoring
	 * case, or the undefined error if there is none.
	 * 
	 * @see ServiceErrors#undefinedError
	 */
	public static ServiceError findByName(String errorName) {
		synchronized (instance.errors) {
			// Iterates in insertion order, and the first case-insensitive name match wins. A null
			// name matches nothing.
			for (ServiceError error : instance.errors) {
				if (error.name.equalsIgnoreCase(errorName)) {
					return error;
				}
			}
			return ServiceErrors.undefinedError;
		}
	}

	/**
	 * Returns the registered error matching both the given name and reason,
	 * ignoring case. Falls back to {@link #findByName(String)} if there is none.
	 */
	public static ServiceError findByNameAndReason(String errorName, String errorReason) {
		synchronized (instance.errors) {
			for (ServiceError error : instance.errors) {
				if (error.name.equalsIgnoreCase(errorName)) {
					// Errors without a reason never match here but can still come back through the
					// findByName fallback.
					if (error.reason != null && error.reason.equalsIgnoreCase(errorReason)) {
						return error;
					}
				}
			}
			return findByName(errorName);
		}
	}

	public static ServiceError findByStatusLine(StatusLine statusLine) {
		synchronized (instance.errors) {
			String name = statusLine.getReasonPhrase();
			int code = statusLine.getStatusCode();

			for (ServiceError error : instance.errors) {
				// Both the status code and the reason phrase (against name) must match.
				if (error.code == code && error.name.equalsIgnoreCase(name)) {
					return error;
				}
			}
			return ServiceErrors.undefinedError;
		}
	}

	/**
	 * Returns a localized error message for the given error. If no registered
	 * handler can create a message, the default handler is used.
	 * 
	 * @see ErrorMessageFormatter
	 * @param ctx
	 *            the context to use for retrieving localized Strings
	 * @param error
	 *            the error to get a message from
	 * @return a message that can be used for display in UI components
	 */
	public static CharSequence getErrorMessage(Context ctx, ServiceError error) {
		return getErrorMessageWithDefault(ctx, error, ctx.getString(StringResources.service_error_message_base));
	}

	/**
	 * Asks the registered handlers for a message for the given error and
	 * message id. Returns null if no handler can generate an error message.
	 */
	public static CharSequence getErrorMessageWithBase(Context ctx, ServiceError error, int messageId) {
		synchronized (instance.handlers) {
		// The first pass asks only HTML handlers, and only when the error has a reason. The second
		// pass asks every handler. With several handlers the order follows HashMap iteration and
		// is not fixed.
		if (error.reason != null) {
			for (Map.Entry<String, ErrorMessageFormatter> handler : instance.handlers.entrySet()) {
				if (handler.getValue().isHtml()) {
					CharSequence errorDetail = handler.getValue().formatCode(ctx, error, messageId);
					if (errorDetail != null) {
						return errorDetail;
					}
				}
			}
		}
		for (Map.Entry<String, ErrorMessageFormatter> handler : instance.handlers.entrySet()) {
			CharSequence errorDetail = handler.getValue().formatCode(ctx, error, messageId);
			if (errorDetail != null) {
				return errorDetail;
			}
		}
		}
		return null;
	}

	/**
	 * Asks the registered handlers for a message for the given error, passing
	 * {@code base}. If no handler returns a message, the default handler's
	 * message is returned.
	 */
	public static CharSequence getErrorMessageWithDefault(Context ctx, ServiceError error, CharSequence base) {
		synchronized (instance.handlers) {
			// Same two-pass order as getErrorMessageWithBase, but passing base to formatMessage.
			if (error.reason != null) {
				for (Map.Entry<String, ErrorMessageFormatter> handler : instance.handlers.entrySet()) {
					if (handler.getValue().isHtml()) {
						CharSequence errorDetail = handler.getValue().formatMessage(ctx, error, base);
						if (errorDetail != null) {
							return errorDetail;
						}
					}
				}
			}
			for (Map.Entry<String, ErrorMessageFormatter> handler : instance.handlers.entrySet()) {
				CharSequence errorDetail = handler.getValue().formatMessage(ctx, error, base);
				if (errorDetail != null) {
					return errorDetail;
				}
			}
		}
		// Reached only when no handler returned a message. The default ignores base and returns
		// the generic undefined-error string.
		return instance.defaultHandler.formatMessage(ctx, error, base);
	}

	/**
	 * Registers the given error.
	 */
	public static void register(ServiceError error) {
		synchronized (instance.errors) {
			instance.errors.add(error);
		}
	}

	/**
	 * Adds a handler that generates localized error messages. Only one handler
	 * per implementing class is added.
	 * 
	 * @param handler
	 *            to generate error messages
	 */
	public static void registerHandler(ErrorMessageFormatter handler) {
		synchronized (instance.handlers) {
			final String className = handler.getClass().getName();
			// A second handler of an already registered class is ignored, and the first one stays.
			if (!instance.handlers.containsKey(className)) {
				instance.handlers.put(className, handler);
				AppLogger.logVerbose("ServiceErrorFactory", "added " + className);
			}
		}
	}
}
