/*
 * Checks which projectiles ProjectileProtectionConfig lets pass through the maid, sorted by
 * source. The sources are the owner, another player, a mob tied to the owner, a hostile mob and no
 * shooter at all. It also covers effect projectiles, no-damage projectiles and the main switch.
 * run sets every option, fires nine shots through passes in turn and compares all nine results at
 * once. The finally block reloads the config so later tests see the loaded values, not these.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.obrera.maidupgrades.config.ProjectileProtectionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import launcher.DemoWorld;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.projectile.Projectile;
import org.junit.jupiter.api.Test;

class ProjectileImmunityTest {
    @Test
    void projectilesPassThroughTheMaidAsTheSettingsSayForTheirSource() {
        Body.run();
    }

    /** Kept apart so that loading the test class does not load the entity classes before the boot. */
    static final class Body {
        /** Flies the projectile at the maid for two ticks; true when it went on through her. */
        static boolean passes(DemoWorld world, Projectile projectile, Entity shooter) {
            projectile.m_5602_(shooter);
            projectile.m_6034_(5.0D, DemoWorld.FLOOR_Y + 1.8D, 0.5D);
            // Starting at x 5.0 and moving 1.5 per tick, an unhindered projectile reaches about
            // 8.0 after two ticks. So a live projectile beyond 7.5 went through her, and a stopped
            // or removed one fails the check.
            projectile.m_20334_(1.5D, 0.0D, 0.0D);
            world.level.m_7967_(projectile);
            // Zeroed before every shot, so each of the nine calls meets her with the same value.
            world.maid.f_19817_ = 0;
            projectile.m_8119_();
            projectile.m_8119_();
            return !projectile.m_213877_() && projectile.m_20185_() > 7.5D;
        }

        static void run() {
            try {
                ProjectileProtectionConfig.setEnabled(true);
                ProjectileProtectionConfig.setOwnerPlayer(false);
                ProjectileProtectionConfig.setOtherPlayers(true);
                ProjectileProtectionConfig.setAlliedMobs(true);
                ProjectileProtectionConfig.setEnemyMobs(false);
                ProjectileProtectionConfig.setOwnerless(true);
                ProjectileProtectionConfig.setEffectProjectiles(true);
                ProjectileProtectionConfig.setNoDamageProjectiles(false);
                DemoWorld world = new DemoWorld();
                ServerPlayer stranger = new ServerPlayer(world.server, world.level, new GameProfile(UUID.randomUUID(), "Other"));
                Wolf wolf = EntityType.WOLF.m_20615_(world.level);
                // Giving the wolf the owner's UUID makes it the allied-mob source, the case
                // governed by setAlliedMobs.
                wolf.m_21816_(world.owner.m_20148_());
                Entity creeper = EntityType.CREEPER.m_20615_(world.level);

                List<Boolean> passed = new ArrayList<>();
                passed.add(passes(world, EntityType.ARROW.m_20615_(world.level), world.owner));
                passed.add(passes(world, EntityType.ARROW.m_20615_(world.level), stranger));
                passed.add(passes(world, EntityType.ARROW.m_20615_(world.level), wolf));
                passed.add(passes(world, EntityType.ARROW.m_20615_(world.level), creeper));
                passed.add(passes(world, EntityType.ARROW.m_20615_(world.level), null));
                passed.add(passes(world, EntityType.SPECTRAL_ARROW.m_20615_(world.level), creeper));
                passed.add(passes(world, EntityType.SNOWBALL.m_20615_(world.level), creeper));
                ProjectileProtectionConfig.setNoDamageProjectiles(true);
                passed.add(passes(world, EntityType.EGG.m_20615_(world.level), creeper));
                ProjectileProtectionConfig.setEnabled(false);
                passed.add(passes(world, EntityType.ARROW.m_20615_(world.level), stranger));
                // In order: the owner's arrow is blocked, the stranger's passes, the wolf's
                // passes, the creeper's is blocked and the shooterless one passes. The creeper's
                // spectral arrow passes with effect projectiles on. The snowball is blocked while
                // no-damage projectiles are off, and the egg passes once they are on. With the
                // main switch off, even the stranger's arrow is blocked.
                assertEquals(List.of(false, true, true, false, true, true, false, true, false), passed);
            } finally {
                ProjectileProtectionConfig.load();
            }
        }
    }
}
