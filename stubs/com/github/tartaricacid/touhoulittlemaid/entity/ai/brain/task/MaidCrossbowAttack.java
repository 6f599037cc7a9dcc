// Stand-in for the maid host's crossbow brain task: a maid with a crossbow charges it, waits, then shoots her target.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

public class MaidCrossbowAttack implements BehaviorControl<EntityMaid> {
    /**
     * Fixed here, while the game's crossbow charges in 25 ticks less 5 per Quick Charge level, so
     * that enchantment changes nothing for the maid.
     */
    private static final int CHARGE_TICKS = 25;
    private static final int SHOT_DELAY_TICKS = 20;
    private CrossbowState state = CrossbowState.UNCHARGED;
    private int stateTicks;

    /** One brain step while the maid has a living target and a crossbow in hand; true when it ran. */
    public boolean m_22554_(ServerLevel level, EntityMaid maid, long gameTime) {
        if (!m_6114_(level, maid)) {
            if (state != CrossbowState.UNCHARGED) {
                maid.m_21253_();
                state = CrossbowState.UNCHARGED;
            }
            return false;
        }
        m_6725_(level, maid, gameTime);
        return true;
    }

    protected boolean m_6114_(ServerLevel level, EntityMaid maid) {
        LivingEntity target = maid.m_5448_();
        return target != null && target.m_6084_() && maid.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    protected void m_6725_(ServerLevel level, EntityMaid maid, long gameTime) {
        LivingEntity target = maid.m_5448_();
        maid.m_21563_().m_24950_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        crossbowAttack(maid, target);
    }

    private void crossbowAttack(EntityMaid maid, LivingEntity target) {
        ItemStack crossbow = maid.m_21205_();
        switch (state) {
            case UNCHARGED -> {
                if (arrowSlot(maid.getAvailableBackpackInv()) >= 0) {
                    maid.m_6672_(InteractionHand.MAIN_HAND);
                    state = CrossbowState.CHARGING;
                    stateTicks = 0;
                }
            }
            case CHARGING -> {
                if (++stateTicks >= CHARGE_TICKS) {
                    maid.m_21253_();
                    // Only the Charged tag is set; the game's crossbow also stores the loaded
                    // projectiles in ChargedProjectiles, whereas here the arrow leaves the
                    // backpack only when shot, as one plain arrow with no Multishot.
                    crossbow.m_41784_().m_128379_("Charged", true);
                    state = CrossbowState.CHARGED;
                    stateTicks = 0;
                }
            }
            case CHARGED -> {
                if (++stateTicks >= SHOT_DELAY_TICKS) {
                    state = CrossbowState.READY_TO_ATTACK;
                }
            }
            case READY_TO_ATTACK -> {
                shoot(maid, target, crossbow);
                crossbow.m_41784_().m_128379_("Charged", false);
                state = CrossbowState.UNCHARGED;
            }
        }
    }

    private static void shoot(EntityMaid maid, LivingEntity target, ItemStack crossbow) {
        CombinedInvWrapper backpack = maid.getAvailableBackpackInv();
        int slot = arrowSlot(backpack);
        if (slot < 0) {
            return;
        }
        AbstractArrow arrow = new Arrow(maid.m_9236_(), maid);
        double x = target.m_20185_() - maid.m_20185_();
        double y = target.m_20186_() + target.m_20206_() / 3.0D - arrow.m_20186_();
        double z = target.m_20189_() - maid.m_20189_();
        arrow.m_6686_(x, y + Math.sqrt(x * x + z * z) * 0.2D, z, 3.15F, 1.0F);
        if (maid.m_9236_().m_7967_(arrow)) {
            backpack.extractItem(slot, 1, false);
            crossbow.m_41622_(1, maid, owner -> {
            });
        }
    }

    private static int arrowSlot(CombinedInvWrapper inventory) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (ProjectileWeaponItem.ARROW_ONLY.test(inventory.getStackInSlot(slot))) {
                return slot;
            }
        }
        return -1;
    }

    private enum CrossbowState {
        UNCHARGED, CHARGING, CHARGED, READY_TO_ATTACK
    }
}
