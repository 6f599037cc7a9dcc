// Stand-in for Spartan Weaponry's throwing weapon: a stack of a few throws (AmmoUsed in its tag) with throw speed and damage, and main-hand attack damage.
package com.oblivioussp.spartanweaponry.item;

import com.google.common.collect.Multimap;
import com.oblivioussp.spartanweaponry.api.WeaponMaterial;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ThrowingWeaponItem extends Item {
    protected final WeaponMaterial material;
    protected float throwVelocity = 1.5F;
    protected float throwDamageMultiplier = 1.0F;
    private final float directAttackDamage;
    private final int maxAmmo;
    private final int maxChargeTicks;
    private final List<WeaponTrait> traits;

    public ThrowingWeaponItem(WeaponMaterial material, Properties properties, float directAttackDamage, int maxAmmo,
                              int maxChargeTicks, WeaponTrait... traits) {
        super(properties);
        this.material = material;
        this.directAttackDamage = directAttackDamage;
        this.maxAmmo = maxAmmo;
        this.maxChargeTicks = maxChargeTicks;
        this.traits = List.of(traits);
    }

    public WeaponMaterial getMaterial() {
        return material;
    }

    public float getDirectAttackDamage() {
        return directAttackDamage;
    }

    /**
     * Only main-hand attack damage is given here, where the real weapon also adds an attack speed
     * modifier.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return mainHandAttackDamage(slot, "Weapon modifier", directAttackDamage);
    }

    /**
     * The stack is ignored, so the count stays fixed, unlike the real weapon, whose ammo can grow
     * with the stack's enchantments.
     */
    public int getMaxAmmo(ItemStack stack) {
        return maxAmmo;
    }

    public int getMaxChargeTicks(ItemStack stack) {
        return maxChargeTicks;
    }

    public Collection<WeaponTrait> getAllWeaponTraits() {
        return traits;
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
