// Stand-in for Spartan Weaponry's melee weapon: an item with main-hand attack damage and weapon traits looked up by type.
package com.oblivioussp.spartanweaponry.item;

import com.google.common.collect.Multimap;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;

public class SwordBaseItem extends Item {
    private final float attackDamage;
    private final List<WeaponTrait> traits;

    public SwordBaseItem(Properties properties, float attackDamage, WeaponTrait... traits) {
        super(properties);
        this.attackDamage = attackDamage;
        this.traits = List.of(traits);
    }

    /**
     * Only main-hand attack damage is given here, where the real weapon also adds an attack speed
     * modifier.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return mainHandAttackDamage(slot, "Weapon modifier", attackDamage);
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
