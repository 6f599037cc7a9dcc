// Stand-in for the maid host's crossbow task: fights with a crossbow held in the main hand.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IAttackTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class TaskCrossbowAttack implements IAttackTask {
    public static final ResourceLocation UID = new ResourceLocation("touhou_little_maid", "crossbow_attack");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public ItemStack getIcon() {
        return new ItemStack(Items.CROSSBOW, 1);
    }

    @Override
    public boolean isWeapon(EntityMaid maid, ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof CrossbowItem;
    }
}
