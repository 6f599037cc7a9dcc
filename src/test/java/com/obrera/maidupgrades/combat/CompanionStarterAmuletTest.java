/*
 * Checks the starter ReturnAmuletItem that a player gets on login. He gets one amulet with three
 * uses, and only once per player. The Clone event carries the given flag to the new player object,
 * both after a death and without one. A player whose inventory is full gets the amulet dropped as
 * an item entity near him, and with the setting off nobody gets one. The setting is static state
 * shared by both tests, so each test turns it on first, and fullAndOff turns it back on in its
 * finally block after switching it off.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.remote.ReturnAmuletItem;

import java.util.List;
import java.util.UUID;

import launcher.DemoWorld;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class CompanionStarterAmuletTest {
    @Test
    void firstLoginGivesOneThreeUseAmuletOnceEvenAfterDeath() {
        Body.once();
    }

    @Test
    void fullInventoryDropsItAtTheFeetAndTheSettingTurnsItOff() {
        Body.fullAndOff();
    }

    /** Kept apart so that loading the test class does not load the entity classes before the boot. */
    static final class Body {
        /**
         * Counts stacks, not items: each matching stack is one list entry, so the size of 1
         * checked in once means one amulet stack.
         */
        static List<ItemStack> amulets(ServerPlayer player) {
            return DemoWorld.items(player.m_150109_()).stream()
                    .filter(stack -> stack.m_41720_() instanceof ReturnAmuletItem).toList();
        }

        /**
         * Returns the player it was given, so fullAndOff can build, log in and keep a player in
         * one expression.
         */
        static ServerPlayer login(DemoWorld world, ServerPlayer player) {
            world.level.m_7967_(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return player;
        }

        static void once() {
            // JUnit fixes no test order, so the setting is turned on here rather than relying on
            // fullAndOff's finally block having run.
            MaidUpgradesConfig.setStarterAmulet(true);
            // No login is posted before the check, so the amulet found on world.owner was given
            // while the DemoWorld was set up.
            DemoWorld world = new DemoWorld();
            List<ItemStack> given = amulets(world.owner);
            assertEquals(1, given.size());
            assertEquals(3, ReturnAmuletItem.getRemainingUses(given.get(0)));

            // A repeat login for the same player must leave the count at 1.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(world.owner));
            assertEquals(1, amulets(world.owner).size());

            // Death: the new player takes over the flag, so his next login brings nothing.
            ServerPlayer respawned = new ServerPlayer(world.server, world.level, world.owner.getGameProfile());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, world.owner, true));
            login(world, respawned);
            assertTrue(amulets(respawned).isEmpty());

            // Leaving the End clones him without a death; that player keeps the flag too.
            ServerPlayer returned = new ServerPlayer(world.server, world.level, respawned.getGameProfile());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(returned, respawned, false));
            login(world, returned);
            assertTrue(amulets(returned).isEmpty());
        }

        static void fullAndOff() {
            try {
                MaidUpgradesConfig.setStarterAmulet(true);
                DemoWorld world = new DemoWorld();
                // A random UUID gives a player the handout has not seen before, so earlier logins
                // cannot have set his flag.
                ServerPlayer full = new ServerPlayer(world.server, world.level, new GameProfile(UUID.randomUUID(), "Full"));
                // Thirty-six stacks of 64 stone fill the 36 main inventory slots, so the amulet
                // has no room there.
                for (int slot = 0; slot < 36; slot++) {
                    full.m_150109_().m_36054_(new ItemStack(Items.STONE, 64));
                }
                login(world, full);
                // With no room in the inventory, the amulet must show up as an ItemEntity in the
                // box around him.
                assertTrue(world.level.m_45976_(ItemEntity.class, full.m_20191_().m_82400_(2.0D)).stream()
                        .anyMatch(item -> item.m_32055_().m_41720_() instanceof ReturnAmuletItem));

                MaidUpgradesConfig.setStarterAmulet(false);
                ServerPlayer off = login(world, new ServerPlayer(world.server, world.level, new GameProfile(UUID.randomUUID(), "Off")));
                // This player is also new, so an empty result can only come from the setting being
                // off.
                assertTrue(amulets(off).isEmpty());
            } finally {
                // Turns the setting back on so the off state set above does not reach tests that
                // run later.
                MaidUpgradesConfig.setStarterAmulet(true);
            }
        }
    }
}
