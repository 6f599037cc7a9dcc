// Stand-in for Minecraft's MappedRegistry: an insertion-ordered two-way map of ids and entries.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Runnable bootstrap;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    // Reads first let the holder classes (Blocks, Items...) register their entries.
    private void ensureFilled() {
        if (bootstrap != null) {
            bootstrap.run();
        }
    }

    /**
     * This stub has no frozen state and accepts registrations at any time, unlike Minecraft, whose
     * registries throw once frozen.
     */
    @Override
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        ensureFilled();
        return byValue.get(value);
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        ensureFilled();
        return byId.get(id);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        ensureFilled();
        return java.util.List.copyOf(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
