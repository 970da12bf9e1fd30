package app.sms.ui;

/**
 * Marker interface; it declares no methods.
 */
public interface ListenerMarker {

}
