// Stand-in for the maid host's power point: a dropped orb of power (100 units per point) that a touching player takes up to the power limit.
package com.github.tartaricacid.touhoulittlemaid.entity.item;

import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityPowerPoint extends Entity {
    public static final EntityType<EntityPowerPoint> TYPE = EntityType.Builder
            .<EntityPowerPoint>of(EntityPowerPoint::new, MobCategory.MISC).sized(0.5F, 0.5F)
            .build("touhou_little_maid:power_point");
    /** Power units held; 100 units make one point of power. */
    private int value;

    public EntityPowerPoint(EntityType<? extends EntityPowerPoint> type, Level level) {
        super(type, level);
    }

    public EntityPowerPoint(Level level, double x, double y, double z, int value) {
        this(TYPE, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19853_ == null || f_19853_.m_5776_() || m_213877_()) {
            return;
        }
        for (Player player : f_19853_.m_45976_(Player.class, m_20191_())) {
            playerTouch(player);
        }
    }

    /** The player takes the point's units up to a full 500 (5 points); what does not fit stays in the point. */
    public void playerTouch(Player player) {
        if (f_19853_ == null || f_19853_.m_5776_() || m_213877_()) {
            return;
        }
        PowerCapability.of(player).ifPresent(power -> {
            if (power.get() >= 5.0F) {
                return;
            }
            int units = Math.round(power.get() * 100) + this.value;
            power.set(Math.min(units, 500) / 100.0F);
            this.value = Math.max(units - 500, 0);
            if (this.value <= 0) {
                m_146870_();
            }
        });
    }
}
