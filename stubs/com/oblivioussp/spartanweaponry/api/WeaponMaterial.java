// Stand-in for Spartan Weaponry's weapon material: the material a weapon is made of, handed to trait callbacks.
package com.oblivioussp.spartanweaponry.api;

public class WeaponMaterial {
    private final String name;

    public WeaponMaterial(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
