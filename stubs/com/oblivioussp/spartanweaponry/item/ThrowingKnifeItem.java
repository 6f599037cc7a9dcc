// Stand-in for Spartan Weaponry's throwing knife item: a throwing weapon whose throws fly as a ThrowingKnifeEntity.
package com.oblivioussp.spartanweaponry.item;

import com.oblivioussp.spartanweaponry.api.WeaponMaterial;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

public class ThrowingKnifeItem extends ThrowingWeaponItem {
    public ThrowingKnifeItem(WeaponMaterial material, Properties properties, float directAttackDamage, int maxAmmo,
                    int maxChargeTicks, WeaponTrait... traits) {
        super(material, properties, directAttackDamage, maxAmmo, maxChargeTicks, traits);
    }
}
