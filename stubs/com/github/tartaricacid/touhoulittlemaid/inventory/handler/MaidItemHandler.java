// Stand-in for the maid host's slot inventory: a fixed number of slots holding real item stacks.
package com.github.tartaricacid.touhoulittlemaid.inventory.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public class MaidItemHandler implements IItemHandlerModifiable {
    private final List<ItemStack> stacks = new ArrayList<>();

    public MaidItemHandler(int size) {
        for (int i = 0; i < size; i++) {
            stacks.add(ItemStack.f_41583_);
        }
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return insert(this, slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return extract(this, slot, amount, simulate);
    }

    /** Inserts into a slot up to the stack's size limit; returns what did not fit. */
    static ItemStack insert(IItemHandlerModifiable handler, int slot, ItemStack stack, boolean simulate) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack existing = handler.getStackInSlot(slot);
        boolean empty = existing.m_41619_();
        if (!empty && !(existing.m_41720_() == stack.m_41720_() && Objects.equals(existing.m_41783_(), stack.m_41783_()))) {
            return stack;
        }
        int held = empty ? 0 : existing.m_41613_();
        int moved = Math.min(stack.m_41741_() - held, stack.m_41613_());
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(held + moved);
            handler.setStackInSlot(slot, placed);
        }
        if (moved == stack.m_41613_()) {
            return ItemStack.f_41583_;
        }
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - moved);
        return rest;
    }

    /** Takes up to amount items out of a slot. */
    static ItemStack extract(IItemHandlerModifiable handler, int slot, int amount, boolean simulate) {
        ItemStack existing = handler.getStackInSlot(slot);
        if (amount <= 0 || existing.m_41619_()) {
            return ItemStack.f_41583_;
        }
        int moved = Math.min(amount, existing.m_41613_());
        ItemStack out = existing.m_41777_();
        out.m_41764_(moved);
        if (!simulate) {
            ItemStack left = existing.m_41777_();
            left.m_41764_(existing.m_41613_() - moved);
            handler.setStackInSlot(slot, left);
        }
        return out;
    }
}
