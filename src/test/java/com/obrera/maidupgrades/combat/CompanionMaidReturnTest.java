/*
 * Checks that the owner's tamed maids are brought back to him when he respawns after death. The
 * maid in the same level lands beside him with no motion and no target, while a maid in home mode
 * stays put. A maid in another level is removed there and reappears, with the same UUID, next to
 * the owner in his level. A logout or a server stop posted between death and respawn drops these
 * pending returns, so the maid stays where she was.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;

import launcher.DemoWorld;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;

class CompanionMaidReturnTest {
    @Test
    void ownerDeathBringsLoadedMaidsBackOnRespawnAcrossLevels() {
        Body.returns();
    }

    @Test
    void logoutAndServerStopDropThePendingReturns() {
        Body.dropped();
    }

    /** Kept apart so that loading the test class does not load the entity classes before the boot. */
    static final class Body {
        static DemoWorld fresh() {
            // Earlier worlds of this JVM belong to a server that has stopped.
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(new MinecraftServer()));
            return new DemoWorld();
        }

        /** Death, then the respawn as the game runs it: a new player cloned from the dead one joins and respawns. */
        static ServerPlayer dieAndRespawn(DemoWorld world, boolean logoutBetween, boolean stopBetween) {
            // A generic source with no entities and 1000 damage kills the owner outright.
            world.owner.m_6469_(new DamageSource("generic", null, null), 1000.0F);
            // A logout or a server stop posted here falls after the death but before the clone and
            // respawn events.
            if (logoutBetween) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(world.owner));
            }
            if (stopBetween) {
                MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(world.server));
            }
            world.owner.m_146870_();
            // The new player shares the dead one's game profile and appears at (-4.5, -4.5) so
            // that the checks can tell whether a maid moved to him.
            ServerPlayer respawned = new ServerPlayer(world.server, world.level, world.owner.getGameProfile());
            respawned.m_6034_(-4.5D, DemoWorld.FLOOR_Y + 1, -4.5D);
            // The clone event's third argument, true, marks this clone as coming from a death.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, world.owner, true));
            world.level.m_7967_(respawned);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
            return respawned;
        }

        /**
         * Each maid is placed at z 6.5, tamed to the current owner and added to the level passed
         * in, which may differ from the world's own level.
         */
        static EntityMaid maid(DemoWorld world, ServerLevel level, double x) {
            EntityMaid maid = new EntityMaid(InitEntities.MAID, level);
            maid.m_6034_(x, DemoWorld.FLOOR_Y + 1, 6.5D);
            maid.m_21816_(world.owner.m_20148_());
            maid.m_7105_(true);
            level.m_7967_(maid);
            return maid;
        }

        static void returns() {
            DemoWorld world = fresh();
            // A target and a motion are given to the maid before the death, so the checks below
            // can show that both are cleared when she returns.
            world.maid.m_6710_(EntityType.CREEPER.m_20615_(world.level));
            world.maid.m_20334_(0.4D, 0.0D, 0.2D);
            EntityMaid atHome = maid(world, world.level, 6.5D);
            atHome.setHomeModeEnable(true);
            // A second ServerLevel keyed "the_nether" gives the away maid a level other than the
            // owner's.
            ServerLevel nether = new ServerLevel(world.server,
                    ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("the_nether")));
            EntityMaid away = maid(world, nether, 0.5D);

            ServerPlayer owner = dieAndRespawn(world, false, false);

            assertTrue(world.maid.m_20270_(owner) < 2.0F);
            assertEquals(Vec3.f_82478_, world.maid.m_20184_());
            assertNull(world.maid.m_5448_());
            assertEquals(6.5D, atHome.m_20185_());
            // The away maid is removed from her level and does not come back as the same object.
            assertTrue(away.m_213877_());
            boolean arrived = false;
            for (Entity entity : world.level.m_8583_()) {
                // The copy is found by UUID among the level's entities, leaving out the removed
                // original, and must stand within 2 blocks of the new owner.
                arrived |= entity instanceof EntityMaid maid && maid != away && maid.m_20148_().equals(away.m_20148_())
                        && maid.m_20270_(owner) < 2.0F;
            }
            assertTrue(arrived);
        }

        static void dropped() {
            DemoWorld loggedOut = fresh();
            dieAndRespawn(loggedOut, true, false);
            // The maid keeps her starting x of 7.5, so nothing was returned after the logout.
            assertEquals(7.5D, loggedOut.maid.m_20185_());

            DemoWorld stopped = fresh();
            dieAndRespawn(stopped, false, true);
            assertEquals(7.5D, stopped.maid.m_20185_());
        }
    }
}
