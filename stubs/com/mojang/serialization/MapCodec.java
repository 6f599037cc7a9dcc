// Stand-in for DataFixerUpper's MapCodec: decodes and encodes values as entries of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /**
     * Encodes into a plain prefix value, unlike DataFixerUpper's MapCodec, which encodes into a
     * RecordBuilder.
     */
    public abstract <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(value -> Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                return self.encode(value, ops, prefix == null || prefix.equals(ops.empty()) ? ops.emptyMap() : prefix);
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }
}
