/*
 * Editor wrapper that forwards every call to one underlying SharedPreferences editor; the editor
 * and target fields refer to the same object.
 */
package app.messaging.notify;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Set;

final class DelegatingEditor implements Editor {
    final SharedPreferences.Editor editor;
    final SharedPreferences.Editor target;
    
    DelegatingEditor(final SharedPreferences.Editor editor) {
        this.editor = editor;
        this.target = this.editor;
    }
    
    @Override
    public void apply() {
        // apply runs commit, so it blocks until the data is written, and the commit result is
        // dropped.
        target.commit();
    }

    @Override
    public Editor clear() {
        return target.clear();
    }

    @Override
    public boolean commit() {
        return target.commit();
    }

    @Override
    public Editor putBoolean(String key, boolean value) {
        // Returns the underlying editor, not this wrapper, so calls chained on the result skip the
        // wrapper.
        return target.putBoolean(key, value);
    }

    @Override
    public Editor putFloat(String key, float value) {
        return target.putFloat(key, value);
    }

    @Override
    public Editor putInt(String key, int value) {
        return target.putInt(key, value);
    }

    @Override
    public Editor putLong(String key, long value) {
        return target.putLong(key, value);
    }

    @Override
    public Editor putString(String key, String value) {
        return target.putString(key, value);
    }

    @Override
    public Editor putStringSet(String key, Set<String> values) {
        // String sets are not supported, so this throws UnsupportedOperationException on every
        // call.
        throw new UnsupportedOperationException();
    }

    @Override
    public Editor remove(String key) {
        return target.remove(key);
    }
}
