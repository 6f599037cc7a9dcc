// Stand-in for Minecraft's BehaviorControl: the type of a brain task (the mod only returns empty lists of them).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;

public interface BehaviorControl<E extends LivingEntity> {
}
