// Stand-in for the maid host's combat task interface: a task that fights with a suitable held weapon.
package com.github.tartaricacid.touhoulittlemaid.api.task;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.item.ItemStack;

public interface IAttackTask extends IMaidTask {
    boolean isWeapon(EntityMaid maid, ItemStack stack);
}
