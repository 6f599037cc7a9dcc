// Stand-in for the maid host's seat entity: an invisible entity a maid rides while sitting on a cushion or chair.
package com.github.tartaricacid.touhoulittlemaid.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EntitySit extends Entity {
    public EntitySit(EntityType<?> type, Level level) {
        super(type, level);
    }
}
