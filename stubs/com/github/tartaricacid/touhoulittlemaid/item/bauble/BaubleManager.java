// Stand-in for the maid host's bauble registry: binds items to their maid-bauble behaviour.
package com.github.tartaricacid.touhoulittlemaid.item.bauble;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class BaubleManager {
    private static final Map<Item, IMaidBauble> BAUBLES = new LinkedHashMap<>();

    public void bind(Item item, IMaidBauble bauble) {
        BAUBLES.put(item, bauble);
    }

    public static IMaidBauble getBauble(ItemStack stack) {
        return stack == null || stack.m_41619_() ? null : BAUBLES.get(stack.m_41720_());
    }
}
