package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.DemoWorld;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import org.junit.jupiter.api.Test;

class CompanionFriendlyFireTest {
    @Test
    void ownerHitIsHalvedCompanionHitsAreCancelledAndSameSideTargetsDropped() {
        Body.run();
    }

    /** Kept apart so that loading the test class does not load the entity classes before the boot. */
    static final class Body {
        /** A hit as the game deals it; returns the health the victim lost. */
        static float hit(LivingEntity victim, Entity direct, Entity causing, float amount) {
            victim.f_19817_ = 0;
            float before = victim.m_21223_();
            victim.m_6469_(new DamageSource("test", direct, causing), amount);
            return before - victim.m_21223_();
        }

        static void run() {
            DemoWorld world = new DemoWorld();
            Wolf wolf = EntityType.WOLF.m_20615_(world.level);
            wolf.m_21816_(world.owner.m_20148_());
            wolf.m_7105_(true);
            wolf.m_6034_(3.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
            world.level.m_7967_(wolf);

            // The owner's own melee hit on his maid is halved.
            MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(world.owner, world.maid));
            assertEquals(4.0F, hit(world.maid, world.owner, world.owner, 8.0F), 1.0E-4F);
            // Owner and wolf, wolf and maid, and the owner's arrow on his wolf: cancelled.
            assertEquals(0.0F, hit(wolf, world.owner, world.owner, 4.0F));
            assertEquals(0.0F, hit(world.owner, wolf, wolf, 4.0F));
            assertEquals(0.0F, hit(world.maid, wolf, wolf, 4.0F));
            Arrow arrow = new Arrow(world.level, world.owner);
            assertEquals(0.0F, hit(wolf, arrow, world.owner, 4.0F));
            // A stranger's hit goes through.
            Creeper creeper = EntityType.CREEPER.m_20615_(world.level);
            assertTrue(hit(wolf, creeper, creeper, 4.0F) > 0.0F);

            // The owner's arrow flies through his wolf.
            arrow.m_6034_(1.5D, DemoWorld.FLOOR_Y + 1.4D, 0.5D);
            arrow.m_20334_(1.5D, 0.0D, 0.0D);
            world.level.m_7967_(arrow);
            float wolfHealth = wolf.m_21223_();
            arrow.m_8119_();
            arrow.m_8119_();
            assertTrue(arrow.m_20185_() > 4.0D);
            assertEquals(wolfHealth, wolf.m_21223_());

            // A maid or wolf aiming at its own side drops the target; a foe is kept.
            world.maid.m_6710_(wolf);
            wolf.m_6710_(world.maid);
            world.tick();
            assertNull(world.maid.m_5448_());
            assertNull(wolf.m_5448_());
            wolf.m_6710_(creeper);
            world.tick();
            assertSame(creeper, wolf.m_5448_());
        }
    }
}
