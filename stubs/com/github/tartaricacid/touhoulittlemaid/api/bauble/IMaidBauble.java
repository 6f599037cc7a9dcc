// Stand-in for the maid host's bauble interface: an item bound to it acts while worn in a maid's bauble slots.
package com.github.tartaricacid.touhoulittlemaid.api.bauble;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

public interface IMaidBauble {
    /** Called when the maid is about to die; true cancels the death. */
    default boolean onDeath(EntityMaid maid, ItemStack baubleItem, DamageSource source) {
        return false;
    }
}
