// Stand-in for Minecraft's player Inventory: 36 slots that take stacks, merging equal items.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/**
 * Holds only the 36 main slots, without Minecraft's armor and offhand slots.
 */
public class Inventory {
    private static final int SIZE = 36;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>();

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < SIZE; i++) {
            items.add(ItemStack.f_41583_);
        }
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /** Moves the stack in, first onto equal stacks, then into empty slots; the given stack shrinks by what fit. */
    public boolean m_36054_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        // Minecraft's tops up the selected, then offhand stack before scanning slots in order.
        for (ItemStack held : items) {
            if (stack.m_41619_()) {
                break;
            }
            if (!held.m_41619_() && held.m_41720_() == stack.m_41720_() && Objects.equals(held.m_41783_(), stack.m_41783_())) {
                int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                if (moved > 0) {
                    held.m_41764_(held.m_41613_() + moved);
                    stack.m_41764_(stack.m_41613_() - moved);
                }
            }
        }
        for (int slot = 0; slot < items.size() && !stack.m_41619_(); slot++) {
            if (items.get(slot).m_41619_()) {
                items.set(slot, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41613_() < before;
    }
}
