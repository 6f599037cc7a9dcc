// Stand-in for Forge's MutableHashedLinkedMap: an ordered map whose entries can be placed after a given key (creative tab contents).
package net.minecraftforge.common.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

public class MutableHashedLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    private final BiPredicate<? super K, ? super K> sameKey;
    private final List<Map.Entry<K, V>> entries = new ArrayList<>();

    public MutableHashedLinkedMap(BiPredicate<? super K, ? super K> sameKey) {
        this.sameKey = sameKey;
    }

    private int indexOf(K key) {
        for (int i = 0; i < entries.size(); i++) {
            if (sameKey.test(entries.get(i).getKey(), key)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds at the end, or replaces the value of an equal key in place. Returns the old value. */
    public V put(K key, V value) {
        int index = indexOf(key);
        if (index >= 0) {
            return entries.set(index, new AbstractMap.SimpleEntry<>(entries.get(index).getKey(), value)).getValue();
        }
        entries.add(new AbstractMap.SimpleEntry<>(key, value));
        return null;
    }

    /** Moves or inserts key right after the entry for after; without that entry it is added at the end. */
    public V putAfter(K after, K key, V value) {
        int existing = indexOf(key);
        V old = existing >= 0 ? entries.remove(existing).getValue() : null;
        int anchor = indexOf(after);
        Map.Entry<K, V> entry = new AbstractMap.SimpleEntry<>(key, value);
        if (anchor < 0) {
            entries.add(entry);
        } else {
            entries.add(anchor + 1, entry);
        }
        return old;
    }

    public boolean contains(K key) {
        return indexOf(key) >= 0;
    }

    public int size() {
        return entries.size();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return entries.iterator();
    }
}
