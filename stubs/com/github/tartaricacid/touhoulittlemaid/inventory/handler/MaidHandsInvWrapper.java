// Stand-in for the maid host's hand slots as an inventory: slot 0 is the main hand, slot 1 the off hand.
package com.github.tartaricacid.touhoulittlemaid.inventory.handler;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public class MaidHandsInvWrapper implements IItemHandlerModifiable {
    private static final InteractionHand[] HANDS = {InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND};
    private final LivingEntity entity;

    public MaidHandsInvWrapper(LivingEntity entity) {
        this.entity = entity;
    }

    @Override
    public int getSlots() {
        return HANDS.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return slot == 0 ? entity.m_21205_() : entity.m_21206_();
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        entity.m_21008_(HANDS[slot], stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return MaidItemHandler.insert(this, slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return MaidItemHandler.extract(this, slot, amount, simulate);
    }
}
