/*
 * Generic interface with Progress and Result type parameters; declares no methods.
 */
package app.ui.dialog;

public interface ProgressResultCallback<Progress, Result> {
}
