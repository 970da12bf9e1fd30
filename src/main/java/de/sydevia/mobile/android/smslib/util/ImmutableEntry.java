/*
 * Holds a key and a value that cannot be changed after construction, usable wherever a Map.Entry
 * is expected. setValue always throws, and clone builds a new entry with the same key and value
 * references.
 */
package de.sydevia.mobile.android.smslib.util;

import java.io.Serializable;
import java.util.Map;

/**
 * Unveränderlicher Map-Eintrag.
 * 
 * @param <K>
 * @param <V>
 */
public class ImmutableEntry<K, V> implements Map.Entry<K, V>, Cloneable, Serializable {

    private static final long serialVersionUID = 7339224203333010945L;

    private final K key;

    private final V value;

    /**
     * Creates a new ImmutableEntry object.
     */
    public ImmutableEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map.Entry#getKey()
     */
    @Override
    public K getKey() {
        return key;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map.Entry#getValue()
     */
    @Override
    public V getValue() {
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map.Entry#setValue(V)
     */
    @Override
    public V setValue(V NoUseObjectnd) {
        throw new UnsupportedOperationException("This Entry is immutable");
    }
    
    @Override
    public boolean equals(Object o) {
    	// Only other ImmutableEntry objects can compare equal; an entry of another Map.Entry class
    	// with the same key and value returns false.
    	if(!(o instanceof ImmutableEntry<?, ?>)) {
    		return false;
    	}
    	
    	try {
			// A null key or value is equal only to a null key or value.
			return ((this.key == null ? ((ImmutableEntry<K, V>) o).getKey() == null : this.key.equals(((ImmutableEntry<K, V>) o).getKey()))
					&& (this.value == null ? ((ImmutableEntry<K, V>) o).getValue() == null : this.value.equals(((ImmutableEntry<K, V>) o).getValue())));
		} catch (Exception e) {
			// If the key's or value's equals throws, the entries are treated as unequal.
			return false;
		}
    }

    @Override
    public int hashCode() {
        // Follows the Map.Entry hash rule: key hash 3 and value hash 5 give 3 XOR 5 = 6, and null
        // parts count as 0.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    protected ImmutableEntry<K, V> clone() throws CloneNotSupportedException {
        return new ImmutableEntry<K, V>(key, value);
    }
}
