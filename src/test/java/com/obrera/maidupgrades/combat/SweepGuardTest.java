package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import launcher.DemoWorld;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import org.junit.jupiter.api.Test;

class SweepGuardTest {
    @Test
    void ownerSweepSplashSparesHisMaidOnlyWithinTheWindow() throws InterruptedException {
        Body.run();
    }

    /** Kept apart so that loading the test class does not load the entity classes before the boot. */
    static final class Body {
        /** The owner's attack as the game runs it: the attack event for the struck entity, then the hurt. */
        static float ownerStrikes(DemoWorld world, Entity aimedAt, LivingEntity hurt) {
            MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(world.owner, aimedAt));
            return splash(world, hurt);
        }

        static float splash(DemoWorld world, LivingEntity hurt) {
            hurt.f_19817_ = 0;
            float before = hurt.m_21223_();
            hurt.m_6469_(new DamageSource("player", world.owner, world.owner), 6.0F);
            return before - hurt.m_21223_();
        }

        static void run() throws InterruptedException {
            DemoWorld world = new DemoWorld();
            LivingEntity creeper = EntityType.CREEPER.m_20615_(world.level);
            creeper.m_6034_(1.5D, DemoWorld.FLOOR_Y + 1, 1.5D);
            world.level.m_7967_(creeper);

            // A first blow loads the classes the hurt path needs, so the timed ones below take as long as in play.
            splash(world, creeper);
            splash(world, world.maid);
            ownerStrikes(world, creeper, creeper);
            assertEquals(0.0F, splash(world, world.maid));
            // A hit aimed at her is not splash (the owner's own hit is halved).
            assertEquals(3.0F, ownerStrikes(world, world.maid, world.maid), 1.0E-4F);
            // Splash after the 250 ms window is not held back.
            ownerStrikes(world, creeper, creeper);
            Thread.sleep(300L);
            assertEquals(3.0F, splash(world, world.maid), 1.0E-4F);
        }
    }
}
