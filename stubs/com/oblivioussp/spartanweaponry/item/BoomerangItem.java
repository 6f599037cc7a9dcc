// Stand-in for Spartan Weaponry's boomerang item: a throwing weapon whose throws fly as a BoomerangEntity.
package com.oblivioussp.spartanweaponry.item;

import com.oblivioussp.spartanweaponry.api.WeaponMaterial;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

public class BoomerangItem extends ThrowingWeaponItem {
    public BoomerangItem(WeaponMaterial material, Properties properties, float directAttackDamage, int maxAmmo,
                    int maxChargeTicks, WeaponTrait... traits) {
        super(material, properties, directAttackDamage, maxAmmo, maxChargeTicks, traits);
    }
}
