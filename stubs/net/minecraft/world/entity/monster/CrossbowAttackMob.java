// Stand-in for Minecraft's CrossbowAttackMob: a mob that charges crossbows.
package net.minecraft.world.entity.monster;

public interface CrossbowAttackMob {
    void m_6136_(boolean chargingCrossbow);
}
