// Stand-in for Minecraft's MobType: the creature group used by enchantment damage bonuses.
package net.minecraft.world.entity;

public class MobType {
    public static final MobType f_21640_ = new MobType();
}
