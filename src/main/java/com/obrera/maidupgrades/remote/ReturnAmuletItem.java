package com.obrera.maidupgrades.remote;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The return amulet. Worn in a maid's bauble slot it saves her from a death blow (see
 * ReturnAmuletBauble); each rescue spends one of the uses kept on the stack.
 */
public final class ReturnAmuletItem extends Item {
    /**
     * Uses of an amulet whose stack carries no count yet, such as one taken from the creative tab.
     */
    public static final int DEFAULT_USES = 3;
    private static final String USES_TAG = "MaidUpgradesRemainingUses";

    public ReturnAmuletItem(Item.Properties properties) {
        super(properties);
    }

    public static int getRemainingUses(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(USES_TAG)) {
            return DEFAULT_USES;
        }
        return Math.max(0, tag.m_128451_(USES_TAG));
    }

    /**
     * Negative counts are stored as 0.
     */
    public static void setRemainingUses(ItemStack stack, int uses) {
        stack.m_41784_().m_128405_(USES_TAG, Math.max(0, uses));
    }
}
