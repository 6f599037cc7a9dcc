// Stand-in for Spartan Weaponry's javelin item: a throwing weapon whose throws fly as a JavelinEntity.
package com.oblivioussp.spartanweaponry.item;

import com.oblivioussp.spartanweaponry.api.WeaponMaterial;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;

public class JavelinItem extends ThrowingWeaponItem {
    public JavelinItem(WeaponMaterial material, Properties properties, float directAttackDamage, int maxAmmo,
                    int maxChargeTicks, WeaponTrait... traits) {
        super(material, properties, directAttackDamage, maxAmmo, maxChargeTicks, traits);
    }
}
