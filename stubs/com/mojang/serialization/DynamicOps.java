// Stand-in for DataFixerUpper's DynamicOps: reads and builds one serialized format.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();

    T emptyMap();

    T createString(String value);

    T createBoolean(boolean value);

    T createNumeric(Number value);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<MapLike<T>> getMap(T input);

    DataResult<T> mergeToMap(T map, T key, T value);
}
