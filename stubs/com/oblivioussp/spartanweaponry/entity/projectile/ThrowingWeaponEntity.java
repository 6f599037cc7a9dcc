// Stand-in for Spartan Weaponry's thrown weapon: flies like an arrow and carries the thrown weapon stack to be recovered.
package com.oblivioussp.spartanweaponry.entity.projectile;

import com.oblivioussp.spartanweaponry.item.ThrowingWeaponItem;

import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrowingWeaponEntity extends AbstractArrow {
    public static final EntityType<ThrowingWeaponEntity> TYPE = EntityType.Builder
            .<ThrowingWeaponEntity>of(ThrowingWeaponEntity::new, MobCategory.MISC).sized(0.5F, 0.5F)
            .build("spartanweaponry:throwing_weapon");
    /** True while the weapon flies back to its thrower. */
    protected boolean isReturning;
    private ItemStack weapon = ItemStack.f_41583_;

    public ThrowingWeaponEntity(EntityType<? extends ThrowingWeaponEntity> type, Level level) {
        super(type, level);
    }

    public ThrowingWeaponEntity(Level level, LivingEntity shooter) {
        this(TYPE, level, shooter);
    }

    protected ThrowingWeaponEntity(EntityType<? extends ThrowingWeaponEntity> type, Level level, LivingEntity shooter) {
        super(type, shooter, level);
    }

    public void setWeapon(ItemStack stack) {
        this.weapon = stack.m_41777_();
    }

    public ItemStack getWeaponItem() {
        return weapon;
    }

    public boolean isValidThrowingWeapon() {
        return !weapon.m_41619_() && weapon.m_41720_() instanceof ThrowingWeaponItem;
    }

    /** Strips the enchantments off a recovered copy of the weapon. */
    public void removeEnchantments(ItemStack stack) {
        if (stack.m_41783_() != null) {
            stack.m_41784_().m_128365_("Enchantments", new ListTag());
        }
    }

    @Override
    public ItemStack m_7941_() {
        return weapon.m_41777_();
    }
}
