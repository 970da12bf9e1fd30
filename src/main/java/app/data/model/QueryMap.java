package app.data.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

/**
 * A string-to-string map that reports changes to at most one listener.
 */
public abstract class QueryMap extends HashMap<String, String> {

    /**
     * Listens for content changes of this query
     */
    public interface ChangeListener {

        void onChanged();

    }

    /**
     * Renderer for a specific query map type
     */
    public interface ItemView {

        public CharSequence getLabel();

        public int getLayoutResId();

        public void bind(Context context, View root);

        public void unbind(Context context, View root);

    }

    /**
     * The listener to updates of this query
     */
    private ChangeListener listener;

    /**
     * Only one listener is kept: a new one replaces the old, and null stops notifications.
     */
    public final void setListener(ChangeListener l) {
        this.listener = l;
    }

    /**
     * Parses the entries of a query string
     * 
     * @param query
     *            The query string
     */
    public final void parseQuery(String query) {
        // A null or empty query leaves the map unchanged and sends no notification.
        if ( TextUtils.isEmpty(query) ) {
            return;
        }

        // Parse key=value pairs
        String[] params = query.split("&");
        for ( String param : params ) {
            // Only pairs that split into exactly two pieces are stored, and nothing is
            // URL-decoded. For example, "a=1&b&c=2=3" stores only a→1, while "=x" stores x under
            // the empty key.
            String[] pieces = param.split("=");
            if ( pieces.length == 2 ) {
                putEntry(pieces[0], pieces[1]);
            }
        }

        // Notify
        if ( listener != null ) {
            // Fires once per parse, even if no pair was stored.
            listener.onChanged();
        }
    }

    protected void putAndNotify(String key, String value) {
        putEntry(key, value);
        // Notify
        if ( listener != null ) {
            listener.onChanged();
        }
    }

    /**
     * The subclass decides whether the change at position pos is worth a notification.
     */
    protected abstract boolean shouldNotify(int pos);

    public final void notifyIfChanged(int pos) {
        if ( shouldNotify(pos) ) {
            if ( listener != null ) {
                listener.onChanged();
            }
        }
    }

    /**
     * Both parseQuery and putAndNotify store through this hook, so an override sees every entry.
     */
    protected void putEntry(String key, String value) {
        put(key, value);
    }

    /**
     * Whether the query has entries
     * 
     * @return Whether the query has entries
     */
    public final boolean isNotEmpty() {
        return ( size() > 0 );
    }

}
