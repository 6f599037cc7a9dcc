// Stand-in for Spartan Weaponry's throwing trait callback: runs on each thrown weapon projectile.
package com.oblivioussp.spartanweaponry.api.trait;

import com.oblivioussp.spartanweaponry.api.WeaponMaterial;
import com.oblivioussp.spartanweaponry.entity.projectile.ThrowingWeaponEntity;

public interface IThrowingTraitCallback {
    void onThrowingProjectileSpawn(WeaponMaterial material, ThrowingWeaponEntity projectile);
}
