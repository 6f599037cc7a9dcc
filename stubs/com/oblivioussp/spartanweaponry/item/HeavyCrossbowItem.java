// Stand-in for Spartan Weaponry's heavy crossbow: a crossbow with a long full-load time, an aim time and ranged traits.
package com.oblivioussp.spartanweaponry.item;

import com.oblivioussp.spartanweaponry.api.WeaponMaterial;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

import java.util.List;

import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

public class HeavyCrossbowItem extends CrossbowItem {
    protected final WeaponMaterial material;
    protected final List<WeaponTrait> rangedTraits;
    private final int fullLoadTicks;
    private final int aimTicks;

    public HeavyCrossbowItem(WeaponMaterial material, Properties properties, int fullLoadTicks, int aimTicks,
                             WeaponTrait... rangedTraits) {
        super(properties);
        this.material = material;
        this.fullLoadTicks = fullLoadTicks;
        this.aimTicks = aimTicks;
        this.rangedTraits = List.of(rangedTraits);
    }

    public int getFullLoadTicks(ItemStack stack) {
        return fullLoadTicks;
    }

    public int getAimTicks(ItemStack stack) {
        return aimTicks;
    }
}
