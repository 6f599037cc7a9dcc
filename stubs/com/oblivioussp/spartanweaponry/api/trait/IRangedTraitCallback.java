// Stand-in for Spartan Weaponry's ranged trait callback: runs on each projectile a ranged weapon fires.
package com.oblivioussp.spartanweaponry.api.trait;

import com.oblivioussp.spartanweaponry.api.WeaponMaterial;

import net.minecraft.world.entity.Entity;

public interface IRangedTraitCallback {
    void onProjectileSpawn(WeaponMaterial material, Entity projectile);
}
