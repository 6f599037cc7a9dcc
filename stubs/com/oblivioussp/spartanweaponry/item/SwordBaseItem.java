// Stand-in for Spartan Weaponry's melee weapon: an item with main-hand attack damage and weapon traits looked up by type.
package com.oblivioussp.spartanweaponry.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;

public class SwordBaseItem extends Item {
    private static final UUID ATTACK_DAMAGE_UUID = UUID.nameUUIDFromBytes("spartanweaponry:attack_damage".getBytes());

    private final float attackDamage;
    private final List<WeaponTrait> traits;

    public SwordBaseItem(Properties properties, float attackDamage, WeaponTrait... traits) {
        super(properties);
        this.attackDamage = attackDamage;
        this.traits = List.of(traits);
    }

    /** The weapon's attack damage, held in the main hand. */
    static Multimap<Attribute, AttributeModifier> mainHandDamage(EquipmentSlot slot, float attackDamage) {
        if (slot != EquipmentSlot.MAINHAND) {
            return ImmutableMultimap.of();
        }
        return ImmutableMultimap.of(Attributes.f_22281_,
                new AttributeModifier(ATTACK_DAMAGE_UUID, "Weapon modifier", attackDamage, AttributeModifier.Operation.ADDITION));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return mainHandDamage(slot, attackDamage);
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
