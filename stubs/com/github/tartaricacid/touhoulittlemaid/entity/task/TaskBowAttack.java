// Stand-in for the maid host's bow task: a maid holding a bow shoots arrows from her backpack at her target.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IAttackTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;


import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

public class TaskBowAttack implements IAttackTask {
    public static final ResourceLocation UID = new ResourceLocation("touhou_little_maid", "ranged_attack");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public ItemStack getIcon() {
        return new ItemStack(Items.BOW, 1);
    }

    @Override
    public boolean isWeapon(EntityMaid maid, ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof BowItem;
    }

    /** Shoots one arrow from the backpack at the target; distanceFactor is how far the bow was drawn (0 to 1). */
    public void performRangedAttack(EntityMaid shooter, LivingEntity target, float distanceFactor) {
        CombinedInvWrapper backpack = shooter.getAvailableBackpackInv();
        int ammoSlot = findArrow(backpack);
        if (ammoSlot < 0) {
            return;
        }
        AbstractArrow arrow = getArrow(shooter, distanceFactor);
        double x = target.m_20185_() - shooter.m_20185_();
        double y = target.m_20186_() + target.m_20206_() / 3.0D - arrow.m_20186_();
        double z = target.m_20189_() - shooter.m_20189_();
        double horizontal = Math.sqrt(x * x + z * z);
        arrow.m_6686_(x, y + horizontal * 0.2D, z, 1.6F, 1.0F);
        if (shooter.m_9236_().m_7967_(arrow)) {
            backpack.extractItem(ammoSlot, 1, false);
            shooter.m_21205_().m_41622_(1, shooter, maid -> {
            });
        }
    }

    /** The arrow for a shot; a fuller draw hits harder, and a full draw is a critical shot. */
    protected AbstractArrow getArrow(EntityMaid shooter, float chargeTime) {
        Arrow arrow = new Arrow(shooter.m_9236_(), shooter);
        arrow.m_36781_(arrow.m_36789_() + chargeTime * 2.0D);
        arrow.m_36762_(chargeTime >= 1.0F);
        return arrow;
    }

    private static int findArrow(CombinedInvWrapper inventory) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (ProjectileWeaponItem.ARROW_ONLY.test(inventory.getStackInSlot(slot))) {
                return slot;
            }
        }
        return -1;
    }
}
