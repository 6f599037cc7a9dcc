// Stand-in for Minecraft's MemoryModuleType: a typed key into a brain's memories.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<WalkTarget> f_26370_ = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    /**
     * Named directly here, while Minecraft's id comes from the registry.
     */
    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
