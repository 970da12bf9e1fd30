package app.regex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the owner's maxSize on every insert, so the limit follows the cache.
 */
class LruMap<K, V> extends LinkedHashMap<K, V> {
    final PatternCache.LruCache cache;

    LruMap(PatternCache.LruCache cache, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.cache = cache;
    }

    // Evicts the least recently used entry once the cache grows past its limit.
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > this.cache.maxSize;
    }
}
