/*
 * Tests how a maid on a home trip is treated and what the home system does when the world loads.
 * independence checks that during a trip she walks home instead of toward a distant owner and
 * refuses teleporting to him, and that home mode is kept off. sitting checks that a seated maid
 * does not pick up a nearby item until a home message stands her up. tickets checks that chunk
 * tickets saved under the mod id are released when they are validated. Setup and teardown save and
 * restore the home-enabled flag.
 */
package com.obrera.maidupgrades.home;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.item.EntitySit;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import java.util.UUID;

import launcher.DemoWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.world.ForgeChunkManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HomeOrdersTest {
    private static boolean homeWas;

    @BeforeEach
    void enableHome() {
        homeWas = SystemFeatureConfig.homeEnabled();
        SystemFeatureConfig.setHomeEnabled(true);
    }

    @AfterEach
    void restoreHome() {
        SystemFeatureConfig.setHomeEnabled(homeWas);
    }

    @Test
    void onHerWayHomeTheHostNeitherFollowsTeleportsNorRestrictsHer() {
        Play.independence();
    }

    @Test
    void seatedMaidPausesHerTasksUntilGoHomeStandsHerUp() {
        Play.sitting();
    }

    @Test
    void savedChunkTicketsAreDroppedWhenTheWorldLoads() {
        Play.tickets();
    }

    /** Loaded after the boot, so the classes it names are woven. */
    static final class Play {
        static void independence() {
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            // Message 0 is sent while she still stands at her start, before she is moved away.
            MaidHomeNetwork.send(maid.m_19879_(), 0);
            // Home lies east of her, the owner 15 blocks north: far enough for the host to teleport her to him.
            maid.m_6034_(-7.5D, 64.0D, 7.5D);
            world.owner.m_6034_(-7.5D, 64.0D, -7.5D);
            MaidHomeNetwork.send(maid.m_19879_(), 1);
            for (int i = 0; i < 20; i++) {
                world.tick();
            }
            // She heads east for home, not north to him, and was not teleported.
            assertTrue(maid.m_20185_() > -7.0D && maid.m_20189_() > 5.0D, maid.toString());
            // During the trip teleportToOwner returns false, and turning home mode on still leaves
            // m_21536_ false.
            assertFalse(maid.teleportToOwner(world.owner));
            maid.setHomeModeEnable(true);
            assertFalse(maid.m_21536_());

            MaidHomeNetwork.send(maid.m_19879_(), 2);
            // After message 2, teleporting to the owner succeeds again.
            assertTrue(maid.teleportToOwner(world.owner));
        }

        static void sitting() {
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            MaidHomeNetwork.send(maid.m_19879_(), 0);
            // The maid, the seat and the stone item all share one spot, so the item is within her
            // reach.
            maid.m_6034_(2.5D, 64.0D, 4.5D);
            EntitySit seat = new EntitySit(InitEntities.SIT, world.level);
            seat.m_6034_(2.5D, 64.0D, 4.5D);
            world.level.m_7967_(seat);
            maid.m_20329_(seat);
            maid.m_21837_(true);
            ItemEntity item = new ItemEntity(world.level, 2.5D, 64.0D, 4.5D, new ItemStack(Items.STONE));
            world.level.m_7967_(item);
            for (int i = 0; i < 5; i++) {
                world.tick();
            }
            // Five seated ticks leave the stone item in the world, as m_213877_ shows.
            assertFalse(item.m_213877_());

            MaidHomeNetwork.send(maid.m_19879_(), 1);
            // One tick after message 1 is enough for her to stand, leave the seat and take the
            // item.
            world.tick();
            assertFalse(maid.m_21825_());
            assertNull(maid.m_20202_());
            assertTrue(item.m_213877_());
        }

        static void tickets() {
            DemoWorld world = new DemoWorld();
            // Tickets a maid left forced when the game was last closed.
            ForgeChunkManager.forceChunk(world.level, "maid_upgrades", UUID.randomUUID(), 5, 5, true, true);
            ForgeChunkManager.forceChunk(world.level, "maid_upgrades", new BlockPos(90, 64, 100), 5, 6, true, true);
            assertTrue(ForgeChunkManager.isForced(world.level, 5, 5));

            // Both chunks must be released by validation, whichever kind of owner the ticket had.
            ForgeChunkManager.validateTickets(world.level);
            assertFalse(ForgeChunkManager.isForced(world.level, 5, 5));
            assertFalse(ForgeChunkManager.isForced(world.level, 5, 6));
        }
    }
}
