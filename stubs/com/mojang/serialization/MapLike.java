// Stand-in for DataFixerUpper's MapLike: keyed access into a serialized map.
package com.mojang.serialization;

public interface MapLike<T> {
    T get(String key);
}
