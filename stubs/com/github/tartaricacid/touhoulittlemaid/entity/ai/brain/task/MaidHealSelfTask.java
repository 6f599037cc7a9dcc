// Stand-in for the maid host's self-heal brain task: a hurt maid eats a healing meal from her hands or backpack.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.meal.DefaultMaidHealSelfMeal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

public class MaidHealSelfTask implements BehaviorControl<EntityMaid> {
    private static final float HEAL_PER_MEAL = 4.0F;

    /** One brain step: starts the task when its conditions hold; true when it started. */
    public boolean m_22554_(ServerLevel level, EntityMaid maid, long gameTime) {
        if (!m_6114_(level, maid)) {
            return false;
        }
        m_6735_(level, maid, gameTime);
        return true;
    }

    /** Hurt, and a healing meal in a hand or in the backpack. */
    protected boolean m_6114_(ServerLevel level, EntityMaid maid) {
        if (maid.m_21223_() >= maid.m_21233_()) {
            return false;
        }
        if (DefaultMaidHealSelfMeal.isHealMeal(maid.m_21205_()) || DefaultMaidHealSelfMeal.isHealMeal(maid.m_21206_())) {
            return true;
        }
        return mealSlot(maid.getAvailableBackpackInv()) >= 0;
    }

    /** Eats a meal held in a hand; otherwise brings one from the backpack into a free offhand and eats it. */
    protected void m_6735_(ServerLevel level, EntityMaid maid, long gameTime) {
        InteractionHand hand = DefaultMaidHealSelfMeal.isHealMeal(maid.m_21205_()) ? InteractionHand.MAIN_HAND
                : DefaultMaidHealSelfMeal.isHealMeal(maid.m_21206_()) ? InteractionHand.OFF_HAND : null;
        if (hand == null) {
            if (!maid.m_21206_().m_41619_()) {
                return;
            }
            CombinedInvWrapper backpack = maid.getAvailableBackpackInv();
            int slot = mealSlot(backpack);
            if (slot < 0) {
                return;
            }
            maid.m_21008_(InteractionHand.OFF_HAND, backpack.extractItem(slot, 1, false));
            hand = InteractionHand.OFF_HAND;
        }
        ItemStack meal = maid.getItemInHand(hand);
        meal.m_41774_(1);
        if (meal.m_41619_()) {
            maid.m_21008_(hand, ItemStack.f_41583_);
        }
        maid.m_21153_(Math.min(maid.m_21233_(), maid.m_21223_() + HEAL_PER_MEAL));
    }

    private static int mealSlot(CombinedInvWrapper inventory) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (DefaultMaidHealSelfMeal.isHealMeal(inventory.getStackInSlot(slot))) {
                return slot;
            }
        }
        return -1;
    }
}
