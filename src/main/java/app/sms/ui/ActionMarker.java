/*
 * Empty marker interface; it declares no methods and holds no state.
 */
package app.sms.ui;

public interface ActionMarker {
}
