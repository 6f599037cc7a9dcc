// Stand-in for Spartan Weaponry's melee weapon: an item with weapon traits looked up by type.
package com.oblivioussp.spartanweaponry.item;

import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

import java.util.List;

import net.minecraft.world.item.Item;

public class SwordBaseItem extends Item {
    private final List<WeaponTrait> traits;

    public SwordBaseItem(Properties properties, WeaponTrait... traits) {
        super(properties);
        this.traits = List.of(traits);
    }

    public WeaponTrait getFirstWeaponTraitWithType(String type) {
        for (WeaponTrait trait : traits) {
            if (trait.getType().equals(type)) {
                return trait;
            }
        }
        return null;
    }
}
