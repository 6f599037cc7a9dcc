// Stand-in for Forge's ForgeRegistry: the Forge face of a vanilla registry (a real id <-> value map).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Passes each lookup and registration straight to the wrapped vanilla registry; getValues copies
 * every entry into a new read-only list on each call.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<? extends Registry<V>> key;
    private final Registry<V> vanilla;

    ForgeRegistry(ResourceKey<? extends Registry<V>> key, Registry<V> vanilla) {
        this.key = key;
        this.vanilla = vanilla;
    }

    @Override
    public void register(ResourceLocation name, V value) {
        vanilla.register(name, value);
    }

    @Override
    public V getValue(ResourceLocation name) {
        return vanilla.get(name);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla.getKey(value);
    }

    @Override
    public Collection<V> getValues() {
        List<V> values = new ArrayList<>();
        vanilla.forEach(values::add);
        return Collections.unmodifiableList(values);
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
