/*
 * Checks that area damage set off by the maid, given as an "explosion" source with the maid as
 * both direct and causing entity, hurts none of her side but does hurt a foe. The owner, a second
 * maid tamed to the same owner, and the maid herself must each lose no health. A creeper, which
 * belongs to no one, must lose some.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;

import launcher.DemoWorld;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class AoeGuardTest {
    @Test
    void maidAreaDamageSparesOwnerSideAndHerselfButNotFoes() {
        Body.run();
    }

    /** Kept apart so that loading the test class does not load the entity classes before the boot. */
    static final class Body {
        /** An area blast the maid set off (her explosion or splash), hurting the victim. */
        static float blast(EntityMaid maid, LivingEntity victim) {
            // Each call zeroes f_19817_ first, so all four blasts in run start from the same value
            // of it.
            victim.f_19817_ = 0;
            float before = victim.m_21223_();
            victim.m_6469_(new DamageSource("explosion", maid, maid), 5.0F);
            // A result of 0 means the hit was cancelled or did no harm; anything above 0 means it
            // landed.
            return before - victim.m_21223_();
        }

        static void run() {
            DemoWorld world = new DemoWorld();
            // A second maid owned by the same player and tamed, standing 6.5 blocks along x,
            // stands in for a friendly bystander.
            EntityMaid sister = new EntityMaid(InitEntities.MAID, world.level);
            sister.m_6034_(6.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
            sister.m_21816_(world.owner.m_20148_());
            sister.m_7105_(true);
            world.level.m_7967_(sister);
            // The creeper is never tamed or given an owner, so it is the one victim expected to
            // take damage.
            LivingEntity creeper = EntityType.CREEPER.m_20615_(world.level);
            world.level.m_7967_(creeper);

            assertEquals(0.0F, blast(world.maid, world.owner));
            assertEquals(0.0F, blast(world.maid, sister));
            assertEquals(0.0F, blast(world.maid, world.maid));
            assertTrue(blast(world.maid, creeper) > 0.0F);
        }
    }
}
