package app.sms.ui;

/**
 * Declares no fields or methods.
 */
class EmptyHolder {
}
