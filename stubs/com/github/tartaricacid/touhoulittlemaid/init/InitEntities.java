// Stand-in for the maid host's entity registration: the maid and seat entity types and the maid's own brain memory.
package com.github.tartaricacid.touhoulittlemaid.init;

import com.github.tartaricacid.touhoulittlemaid.entity.item.EntitySit;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public final class InitEntities {
    public static final EntityType<EntityMaid> MAID =
            EntityType.Builder.<EntityMaid>of(EntityMaid::new, MobCategory.CREATURE).sized(0.6F, 1.5F).build("touhou_little_maid:maid");
    public static final EntityType<EntitySit> SIT =
            EntityType.Builder.<EntitySit>of(EntitySit::new, MobCategory.MISC).sized(0.0F, 0.0F).build("touhou_little_maid:sit");
    private static final MemoryModuleType<BlockPos> TARGET_POS_TYPE = new MemoryModuleType<>("target_pos");
    /** The position a maid's current work is aimed at. */
    public static final Supplier<MemoryModuleType<BlockPos>> TARGET_POS = () -> TARGET_POS_TYPE;

    private InitEntities() {
    }
}
