/*
 * Read-only key and value pair usable wherever a Map.Entry is expected. Both fields are fixed at
 * construction, and setValue always throws UnsupportedOperationException.
 */
package app.messaging.notify;

import java.io.Serializable;
import java.util.Map;

public class ImmutableEntry<K, V> implements Map.Entry<K, V>, Cloneable, Serializable {

    private final K key;

    private final V value;

    public ImmutableEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    protected ImmutableEntry<K, V> clone() {
        // Shallow copy: the new entry holds the same key and value references.
        return new ImmutableEntry<>(this.key, this.value);
    }

    /**
     * Matches only other ImmutableEntry instances. A null key or value is equal only to a null key
     * or value.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof ImmutableEntry) {
            try {
                return (this.key == null ? ((ImmutableEntry) object).getKey() == null : this.key.equals(((ImmutableEntry) object).getKey()))
                        && (this.value == null ? ((ImmutableEntry) object).getValue() == null : this.value.equals(((ImmutableEntry) object).getValue()));
            } catch (Exception exception) {
                // If a key's or value's equals throws, the entries count as unequal instead of
                // passing the exception on.
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Follows the Map.Entry hash rule of key hash XOR value hash, with null counting as 0.
        return (this.key == null ? 0 : this.key.hashCode()) ^ (this.value == null ? 0 : this.value.hashCode());
    }

    @Override
    public K getKey() {
        return this.key;
    }

    @Override
    public V getValue() {
        return this.value;
    }

    @Override
    public V setValue(V object) {
        throw new UnsupportedOperationException("This Entry is immutable");
    }
}
