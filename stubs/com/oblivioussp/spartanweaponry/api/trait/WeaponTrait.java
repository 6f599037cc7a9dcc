// Stand-in for Spartan Weaponry's weapon trait: a typed trait (reach, sweep_damage, two_handed...) with a level and magnitude.
package com.oblivioussp.spartanweaponry.api.trait;

import java.util.Optional;

public class WeaponTrait {
    private final String type;
    private final int level;
    private final float magnitude;

    public WeaponTrait(String type, int level, float magnitude) {
        this.type = type;
        this.level = level;
        this.magnitude = magnitude;
    }

    public String getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public float getMagnitude() {
        return magnitude;
    }

    /** A trait that acts on fired projectiles implements IRangedTraitCallback. */
    public Optional<IRangedTraitCallback> getRangedCallback() {
        return this instanceof IRangedTraitCallback callback ? Optional.of(callback) : Optional.empty();
    }

    /** A trait that acts on thrown weapons implements IThrowingTraitCallback. */
    public Optional<IThrowingTraitCallback> getThrowingCallback() {
        return this instanceof IThrowingTraitCallback callback ? Optional.of(callback) : Optional.empty();
    }
}
