// Stand-in for Minecraft's ExperienceOrb: a falling orb worth some experience, gone after five minutes.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private static final int LIFETIME = 6000;

    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    public int m_20801_() {
        return value;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (++age >= LIFETIME) {
            m_146870_();
            return;
        }
        // Unlike Minecraft's orb, this one never drifts toward players or merges with others.
        applyMotion(0.03D, 0.98D);
    }
}
