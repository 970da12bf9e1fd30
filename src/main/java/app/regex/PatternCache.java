/*
 * Compiles regular expressions on demand and keeps them in a size-bounded, access-ordered map, so
 * repeated lookups reuse the same compiled Pattern; LruMap drops the least recently used entry
 * once size exceeds maxSize.
 */
package app.regex;

import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class PatternCache {
    private LruCache<String, Pattern> patterns;

    static class LruCache<K, V> {
        int maxSize;
        private LinkedHashMap<K, V> map;

        public LruCache(int maxSize) {
            this.maxSize = maxSize;
            // Capacity maxSize*4/3+1 lets maxSize entries fit under the 0.75 load factor without
            // rehashing, e.g. 100 gives 134. The true flag makes get move an entry to the newest
            // position.
            this.map = new LruMap<>(this, ((maxSize * 4) / 3) + 1, 0.75f, true);
        }

        public synchronized V get(K key) {
            return this.map.get(key);
        }

        public synchronized void put(K key, V value) {
            this.map.put(key, value);
        }
    }

    public PatternCache(int size) {
        this.patterns = new LruCache<>(size);
    }

    /**
     * get and put lock separately, so two threads that miss at once may both compile; each
     * receives a usable Pattern and the later put replaces the earlier.
     */
    public Pattern getPattern(String regex) {
        Pattern pattern = this.patterns.get(regex);
        if (pattern == null) {
            pattern = Pattern.compile(regex);
            this.patterns.put(regex, pattern);
        }
        return pattern;
    }
}
