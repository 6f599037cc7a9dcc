/*
 * Exercises the remote-control hotkeys through Forge key events on the client. The remote key
 * opens RemoteMaidControlScreen, which lists the owner's maids nearest first, five to a page. A
 * selected row then takes orders such as Mark Home and Follow Me, and the stop key ends a trip
 * home. Each server maid is mirrored into the client level so the screen can find her, and orders
 * picked there are checked on the server maid. Home is enabled before each test, and afterwards
 * any open screen is closed and the home flag restored.
 */
package com.obrera.maidupgrades.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;
import com.obrera.maidupgrades.config.GameplayKeyConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.HomeNavigationV3;
import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import java.util.ArrayList;
import java.util.List;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteControlTest {
    /**
     * Home flag from before the test, written back in restoreHome.
     */
    private static boolean homeWas;

    @BeforeEach
    void enableHome() {
        homeWas = SystemFeatureConfig.homeEnabled();
        SystemFeatureConfig.setHomeEnabled(true);
    }

    @AfterEach
    void restoreHome() {
        // Closes any screen a test left open so the next test starts with none; skipped when no
        // client instance exists.
        if (Minecraft.m_91087_() != null) Minecraft.m_91087_().m_91152_(null);
        SystemFeatureConfig.setHomeEnabled(homeWas);
    }

    @Test
    void hotkeyOpensTheListNearestFirstFiveAPageAndTheSelectedMaidTakesTheOrder() {
        Play.remoteScreen();
    }

    @Test
    void stopHotkeyEndsTheTripIdlesHerAndRestoresHostHome() {
        Play.stopHotkey();
    }

    @Test
    void followButtonTurnsHomeModeOffStandsHerUpAndSheFollows() {
        Play.follow();
    }

    /** Loaded after the boot, so the classes it names are woven. */
    static final class Play {
        /** The client's copy of a server maid (same id, owner and place), as single player spawns it. */
        static void showToClient(DemoWorld world, EntityMaid maid) {
            // The local player is put at the owner's position and added to the client level, so
            // distances on the screen are measured from where the server owner stands.
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            player.m_6034_(world.owner.m_20185_(), world.owner.m_20186_(), world.owner.m_20189_());
            Level client = player.m_9236_();
            client.m_7967_(player);
            // The copy takes the server maid's id, so a row picked on the client refers to the
            // server maid the assertions read.
            EntityMaid copy = new EntityMaid(InitEntities.MAID, client);
            copy.m_20234_(maid.m_19879_());
            copy.m_6034_(maid.m_20185_(), maid.m_20186_(), maid.m_20189_());
            copy.m_21816_(maid.m_21805_());
            client.m_7967_(copy);
        }

        /** A new world with no screen open on the client. */
        static DemoWorld world() {
            DemoWorld world = new DemoWorld();
            Minecraft.m_91087_().m_91152_(null);
            return world;
        }

        /**
         * Places an extra maid at y 64, owned by the world's owner, in the server level, and
         * mirrors her to the client.
         */
        static EntityMaid addMaid(DemoWorld world, double x, double z) {
            EntityMaid maid = new EntityMaid(InitEntities.MAID, world.level);
            maid.m_6034_(x, 64.0D, z);
            maid.m_21816_(world.owner.m_20148_());
            maid.m_7105_(true);
            world.level.m_7967_(maid);
            showToClient(world, maid);
            return maid;
        }

        static void press(int key) {
            // Posts a key press (action 1) with no scan code or modifiers, as the client would on
            // a real key down.
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, 1, 0));
        }

        static Screen screen() {
            return Minecraft.m_91087_().f_91080_;
        }

        static AbstractWidget button(String label) {
            return screen().m_6702_().stream().filter(w -> w.m_6035_().getString().equals(label)).findFirst().orElseThrow();
        }

        static void click(AbstractWidget w) {
            // The click must report that the widget handled it; a miss fails the test here.
            assertTrue(w.m_6375_(w.m_252754_() + 1, w.m_252907_() + 1, 0));
        }

        /**
         * Keeps only widgets whose label ends in "m)", i.e. maid rows, and returns just the "(Nm)"
         * distance part. Order and paging can then be checked without depending on names.
         */
        static List<String> rows() {
            List<String> rows = new ArrayList<>();
            for (AbstractWidget w : screen().m_6702_()) {
                String text = w.m_6035_().getString();
                if (text.endsWith("m)")) rows.add(text.substring(text.lastIndexOf('(')));
            }
            return rows;
        }

        static boolean said(DemoWorld world, String text) {
            // Matches the exact text of a chat component sent to the owner.
            return world.owner.sent.stream().anyMatch(m -> m instanceof Component c && c.getString().equals(text));
        }

        static void remoteScreen() {
            DemoWorld world = world();
            showToClient(world, world.maid);
            addMaid(world, 3.5D, 0.5D);
            addMaid(world, 0.5D, -3.5D);
            addMaid(world, -3.5D, 3.5D);
            addMaid(world, 0.5D, 6.5D);
            // Six maids including world.maid, so five fill the first page and this farthest one is
            // the only row on the second.
            EntityMaid far = addMaid(world, -7.5D, -7.5D);

            press(GameplayKeyConfig.remoteKey());
            assertTrue(screen() instanceof RemoteMaidControlScreen);
            assertEquals(List.of("(3m)", "(4m)", "(5m)", "(6m)", "(7m)"), rows());

            Screen first = screen();
            click(button("Next"));
            // Next opens a new screen instance rather than updating the current one.
            assertNotSame(first, screen());
            assertEquals(List.of("(11m)"), rows());
            click(screen().m_6702_().stream().filter(w -> w.m_6035_().getString().endsWith("(11m)")).findFirst().orElseThrow());
            click(button("Mark Home"));
            // Her x and z are both -7.5, and the stored home is -8 for each, i.e. the floor of her
            // position.
            assertEquals(-8, far.getPersistentData().m_128451_("MaidUpgradesHomeX"));
            assertEquals(-8, far.getPersistentData().m_128451_("MaidUpgradesHomeZ"));
            // Only the selected maid gets a home; the main maid stays unset.
            assertFalse(world.maid.getPersistentData().m_128471_("MaidUpgradesHomeSet"));

            click(button("Done"));
            assertNull(screen());
        }

        static void stopHotkey() {
            DemoWorld world = world();
            EntityMaid maid = world.maid;
            showToClient(world, maid);
            MaidHomeNetwork.send(maid.m_19879_(), 0);
            // She is moved to (-6.5, -6.5) between the two home messages. Ten ticks later GoHome
            // must be set, so a trip is under way when the stop key is pressed.
            maid.m_6034_(-6.5D, 64.0D, -6.5D);
            maid.setHomeModeEnable(true);
            MaidHomeNetwork.send(maid.m_19879_(), 1);
            for (int i = 0; i < 10; i++) {
                world.tick();
            }
            assertTrue(maid.getPersistentData().m_128471_("MaidUpgradesGoHome"));

            press(GameplayKeyConfig.stopKey());

            // Stopping clears GoHome, finishes her path and sets the idle task, but leaves home
            // mode on.
            assertFalse(maid.getPersistentData().m_128471_("MaidUpgradesGoHome"));
            assertTrue(maid.m_21573_().m_26571_());
            assertEquals(TaskManager.getIdleTask(), maid.getTask());
            assertTrue(maid.isHomeModeEnable());
            // Nothing of the trip is left, so the next trip to this home starts afresh.
            assertEquals("inactive", HomeNavigationV3.debug(maid));
            assertTrue(said(world, "La maid se detuvo."));
        }

        static void follow() {
            DemoWorld world = world();
            EntityMaid maid = world.maid;
            showToClient(world, maid);
            maid.setHomeModeEnable(true);
            maid.m_21839_(true);
            maid.m_21837_(true);

            // With home mode and two more flags set, Follow Me must turn home mode and m_21825_
            // off and tell the owner so in chat.
            press(GameplayKeyConfig.remoteKey());
            click(button("Follow Me"));
            assertFalse(maid.isHomeModeEnable());
            assertFalse(maid.m_21825_());
            assertTrue(said(world, "La maid ahora te seguirá."));

            click(button("Done"));
            // Forty ticks after the screen closes she must be within 5 blocks of the owner,
            // showing she really follows.
            for (int i = 0; i < 40; i++) {
                world.tick();
            }
            assertTrue(maid.m_20270_(world.owner) < 5.0F);
        }
    }
}
