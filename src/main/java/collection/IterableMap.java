package collection;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map walked through entryIterator().
 */
public class IterableMap<K, V> extends LinkedHashMap<K, V> {

    public EntryIterator entryIterator() {
        return new EntryIterator();
    }

    public class EntryIterator implements Iterator<Map.Entry<K, V>> {
        /**
         * Taken when the iterator is created; changing the map afterwards makes next throw
         * ConcurrentModificationException.
         */
        private final Iterator<Map.Entry<K, V>> entries = entrySet().iterator();

        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public Map.Entry<K, V> next() {
            return entries.next();
        }
    }
}
