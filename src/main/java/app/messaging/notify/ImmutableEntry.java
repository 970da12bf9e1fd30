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
        return new ImmutableEntry<>(this.key, this.value);
    }

    /**
     * Matches only other ImmutableEntry instances. A null key or value in the other entry throws
     * inside the try, so it yields false even when both sides are null.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof ImmutableEntry) {
            try {
                return ((ImmutableEntry) object).getKey().equals(this.key)
                        && ((ImmutableEntry) object).getValue().equals(this.value);
            } catch (Exception exception) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public K getKey() {
        return this.key;
    }

    @Override
    public V getValue() {
        return this.value;
    }

    /**
     * Always throws. Entries never change after construction.
     */
    @Override
    public V setValue(V object) {
        throw new UnsupportedOperationException("This Entry is immutable");
    }
}
