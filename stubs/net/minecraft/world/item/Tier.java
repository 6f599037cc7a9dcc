// Stand-in for Minecraft's Tier: a tool material's harvest level, durability and speed.
package net.minecraft.world.item;

public interface Tier {
    int getLevel();

    int getUses();

    float getSpeed();

    float getAttackDamageBonus();
}
