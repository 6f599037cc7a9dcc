// Stand-in for Spartan Weaponry's tomahawk item: a throwing weapon whose throws fly as a TomahawkEntity.
package com.oblivioussp.spartanweaponry.item;

import com.oblivioussp.spartanweaponry.api.WeaponMaterial;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

public class TomahawkItem extends ThrowingWeaponItem {
    public TomahawkItem(WeaponMaterial material, Properties properties, float directAttackDamage, int maxAmmo,
                    int maxChargeTicks, WeaponTrait... traits) {
        super(material, properties, directAttackDamage, maxAmmo, maxChargeTicks, traits);
    }
}
