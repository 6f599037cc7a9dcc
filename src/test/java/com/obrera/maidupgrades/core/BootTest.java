/*
 * Boots the client-side launcher once, then checks in one pass that the start registered the
 * return amulet, wrote the main and projectile config files and wove the maid class. It then ticks
 * a DemoWorld, where the owner starts holding the amulet and the maid moves within twenty ticks.
 * Last, it sends a skill request and a home-network message and checks that both client caches are
 * filled by the replies.
 */
package com.obrera.maidupgrades.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.behavior.BehaviorClientCache;
import com.obrera.maidupgrades.behavior.MaidBehaviorData;
import com.obrera.maidupgrades.client.cache.TaskSkillClientCache;
import com.obrera.maidupgrades.home.network.MaidHomeNetwork;
import com.obrera.maidupgrades.remote.ReturnAmuletItem;
import com.obrera.maidupgrades.upgrades.network.TaskSkillNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import launcher.DemoWorld;
import launcher.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void startRegistersTheAmuletWritesConfigAppliesMixinsAndTicksTheWorld() {
        // Must run before any woven class is touched; the assertions below depend on the boot
        // having happened.
        Launcher.boot(Dist.CLIENT);

        assertTrue(ForgeRegistries.ITEMS.getValue(new ResourceLocation("maid_upgrades", "return_amulet")) instanceof ReturnAmuletItem);
        assertTrue(Files.exists(Path.of("config", "maid_upgrades.properties")));
        assertTrue(Files.exists(Path.of("config", "maid_upgrades_projectiles.properties")));
        // The maid class is woven: the home tick handler was merged into it.
        assertTrue(Arrays.stream(EntityMaid.class.getDeclaredMethods()).anyMatch(m -> m.getName().contains("homeTick")));

        DemoWorld world = new DemoWorld();
        // The owner starts with the amulet; after twenty ticks the inventory still holds exactly
        // one item.
        assertTrue(DemoWorld.items(world.owner.m_150109_()).stream()
                .map(ItemStack::m_41720_).anyMatch(item -> item instanceof ReturnAmuletItem));
        double startX = world.maid.m_20185_();
        for (int tick = 0; tick < 20; tick++) {
            world.tick();
        }
        // The maid's x position changed, so the world's ticks actually move her.
        assertNotEquals(startX, world.maid.m_20185_());
        assertEquals(1, DemoWorld.items(world.owner.m_150109_()).size());

        // The channel's messages are registered: a skill request (20) is answered (21), a mode query (30) too (31).
        int id = world.maid.m_19879_();
        TaskSkillNetwork.request(id);
        // The cache is filled right after the request returns, so the reply is handled
        // synchronously in this setup.
        assertNotNull(TaskSkillClientCache.get(id));
        MaidHomeNetwork.send(id, 14);
        // The client cache must hold the same ordinal the server data reports; -1 is the fallback
        // when nothing was cached.
        assertEquals(MaidBehaviorData.ordinal(world.maid), BehaviorClientCache.get(id, -1));
    }
}
