/*
 * Tests home trips as a player would drive them. markAndGoFromCommandTab marks home and starts the
 * trip through the maid gui's command tab, then checks the stored position, chat lines, target
 * clearing, chunk forcing and the handover to the host's home mode on arrival. trail checks that
 * positions recorded while she follows the owner are used as the route home. timeout checks that
 * an unreachable home ends the trip with the host's home restored. said, click, going and
 * tickUntilArrived are the shared steps; the teardown clears any open screen and restores the home
 * flag.
 */
package com.obrera.maidupgrades.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.client.ui.MaidCommandSideTabButton;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.world.ForgeChunkManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HomeTripTest {
    private static boolean homeWas;

    @BeforeEach
    void enableHome() {
        homeWas = SystemFeatureConfig.homeEnabled();
        SystemFeatureConfig.setHomeEnabled(true);
    }

    @AfterEach
    void restoreHome() {
        // The gui set by markAndGoFromCommandTab is cleared here even when the test failed midway;
        // the null check covers runs where m_91087_ returns null.
        if (Minecraft.m_91087_() != null) Minecraft.m_91087_().m_91152_(null);
        SystemFeatureConfig.setHomeEnabled(homeWas);
    }

    @Test
    void commandTabMarksHomeThenGoHomeWalksHerThereAndHandsOverToHostHome() {
        Play.markAndGoFromCommandTab();
    }

    @Test
    void trailRecordedWhileSheWalksAboutGuidesTheNextTrip() {
        Play.trail();
    }

    @Test
    void tripThatCannotFinishStopsAtTimeoutAndRestoresHostHome() {
        Play.timeout();
    }

    /** Loaded after the boot, so the classes it names are woven. */
    static final class Play {
        static boolean said(DemoWorld world, String text) {
            // Only Component messages count, and their text must match exactly.
            return world.owner.sent.stream().anyMatch(m -> m instanceof Component c && c.getString().equals(text));
        }

        static void click(MaidMainContainerGui gui, String label) {
            // Picks the first widget whose m_6035_ text equals label; orElseThrow fails the test
            // when no such button is shown.
            click(gui.m_6702_().stream().filter(w -> w.m_6035_() != null && label.equals(w.m_6035_().getString()))
                    .findFirst().orElseThrow());
        }

        static void click(AbstractWidget w) {
            // Clicks one pixel inside the widget's corner with button 0; the assertion fails if
            // the widget does not report the click as handled.
            assertTrue(w.m_6375_(w.m_252754_() + 1, w.m_252907_() + 1, 0), w.m_6035_() + " not clickable");
        }

        static boolean going(EntityMaid maid) {
            return maid.getPersistentData().m_128471_("MaidUpgradesGoHome");
        }

        static void tickUntilArrived(DemoWorld world, int max) {
            // Stops as soon as the trip flag clears. max caps the loop so a stuck trip cannot hang
            // the test, and callers assert the flag is false afterwards to catch reaching the cap.
            for (int i = 0; i < max && going(world.maid); i++) {
                world.tick();
            }
        }

        static void markAndGoFromCommandTab() {
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            MaidMainContainerGui gui = new MaidMainContainerGui(maid);
            Minecraft.m_91087_().m_91152_(gui);
            // The Home side tab shows the command buttons.
            click(gui.m_6702_().stream().filter(w -> w instanceof MaidCommandSideTabButton).findFirst().orElseThrow());
            click(gui, "Mark Home");
            CompoundTag tag = maid.getPersistentData();
            // Home is stored as three int tags plus a dimension string in her persistent data.
            assertEquals(7, tag.m_128451_("MaidUpgradesHomeX"));
            assertEquals(64, tag.m_128451_("MaidUpgradesHomeY"));
            assertEquals(0, tag.m_128451_("MaidUpgradesHomeZ"));
            assertEquals("minecraft:overworld", tag.m_128461_("MaidUpgradesHomeDim"));
            assertTrue(said(world, "Hogar marcado en X: 7, Y: 64, Z: 0."));

            maid.m_6034_(-6.5D, 64.0D, -6.5D);
            maid.setHomeModeEnable(true);
            // Armed and aiming at a stray wolf in reach, she still heads home without a swing.
            maid.setTask(TaskManager.getTaskMap().get(TaskAttack.UID));
            maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            Wolf stray = EntityType.WOLF.m_20615_(world.level);
            stray.m_6034_(-7.5D, 64.0D, -6.5D);
            world.level.m_7967_(stray);
            maid.m_6710_(stray);
            maid.m_6274_().m_21879_(MemoryModuleType.f_26372_, stray);
            click(gui, "Go Home");
            assertTrue(going(maid));
            // Starting the trip switches the host's home mode off; it is expected back on after
            // arrival.
            assertFalse(maid.isHomeModeEnable());
            assertTrue(said(world, "La maid irá al hogar en X: 7, Y: 64, Z: 0."));
            world.tick();
            // One tick after Go Home, the wolf target memory has been cleared.
            assertFalse(maid.m_6274_().hasMemoryValue(MemoryModuleType.f_26372_));
            // She stands at x -6.5, block -7 and chunk floor(-7/16) = -1, and likewise for z; that
            // chunk is forced while she travels.
            assertTrue(ForgeChunkManager.isForced(world.level, -1, -1));
            tickUntilArrived(world, 400);

            assertFalse(going(maid));
            // Arrival is within 0.8 blocks of the home block's center at 7.5, 0.5.
            assertTrue(Math.abs(maid.m_20185_() - 7.5D) < 0.8D && Math.abs(maid.m_20189_() - 0.5D) < 0.8D);
            assertTrue(maid.isHomeModeEnable());
            // The wolf is still at full health, so she never struck it on the way.
            assertEquals(stray.m_21233_(), stray.m_21223_());
            // Arriving sets both the idle and the work position of the host's schedule to the
            // marked home.
            assertEquals(new BlockPos(7, 64, 0), maid.getSchedulePos().getIdlePos());
            assertEquals(new BlockPos(7, 64, 0), maid.getSchedulePos().getWorkPos());
            // The chunk she arrived in, 0,0, is no longer forced once the trip is over.
            assertFalse(ForgeChunkManager.isForced(world.level, 0, 0));
        }

        static void trail() {
            DemoWorld world = new DemoWorld();
            MaidHomeNetwork.send(world.maid.m_19879_(), 0);
            // The owner walks off to the far corner; she follows him there.
            world.owner.m_6034_(-3.5D, 64.0D, -2.5D);
            // 200 ticks of following the owner give time for the trail to be recorded.
            for (int i = 0; i < 200; i++) {
                world.tick();
            }
            String trail = world.maid.getPersistentData().m_128461_("MaidUpgradesHomeTrailV3");
            // The trail is a list of x,y,z entries separated by semicolons, starting at home; at
            // least four entries are expected.
            assertTrue(trail.startsWith("7,64,0;") && trail.split(";").length >= 4, trail);

            MaidHomeNetwork.send(world.maid.m_19879_(), 1);
            world.tick();
            // The debug text names the navigation mode; TRAIL shows the recorded route is being
            // used.
            assertTrue(HomeNavigationV3.debug(world.maid).startsWith("mode=TRAIL"), HomeNavigationV3.debug(world.maid));
            tickUntilArrived(world, 400);
            assertFalse(going(world.maid));
        }

        static void timeout() {
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            // Home is marked on top of a pillar, which is then taken away: she can never stand there.
            for (int y = 64; y <= 66; y++) {
                world.level.m_7731_(new BlockPos(7, y, 0), Blocks.STONE.m_49966_(), 3);
            }
            maid.m_6034_(7.5D, 67.0D, 0.5D);
            MaidHomeNetwork.send(maid.m_19879_(), 0);
            for (int y = 64; y <= 66; y++) {
                world.level.m_7731_(new BlockPos(7, y, 0), Blocks.AIR.m_49966_(), 3);
            }
            maid.m_6034_(-6.5D, 64.0D, -6.5D);
            maid.setHomeModeEnable(true);
            // Captured after home mode is turned on, so this is the host's idle position that must
            // come back after the failed trip.
            BlockPos hostHome = maid.getSchedulePos().getIdlePos();

            MaidHomeNetwork.send(maid.m_19879_(), 1);
            // 1900 ticks must outlast the trip's timeout; otherwise the loop ends with the flag
            // still set and the next assertion fails.
            tickUntilArrived(world, 1900);

            assertFalse(going(maid));
            // A stop message is sent to the owner, and home mode and the idle position are put
            // back as they were before the trip.
            assertTrue(said(world, "La maid se detuvo."));
            assertTrue(maid.isHomeModeEnable());
            assertEquals(hostHome, maid.getSchedulePos().getIdlePos());
        }
    }
}
