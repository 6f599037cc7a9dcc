// Stand-in for Minecraft's Registry: entries by id, looked up both ways.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    <V extends T> V register(ResourceLocation id, V value);
}
