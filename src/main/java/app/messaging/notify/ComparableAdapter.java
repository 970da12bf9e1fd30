/*
 * Adapter whose rows each also expose a Comparable key, looked up by position.
 */
package app.messaging.notify;

import android.widget.Adapter;

public interface ComparableAdapter<C extends Comparable<?>> extends Adapter {
    public C getKey(final int position);
}
