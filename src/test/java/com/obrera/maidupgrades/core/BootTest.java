package com.obrera.maidupgrades.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.remote.ReturnAmuletItem;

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
        Launcher.boot(Dist.CLIENT);

        assertTrue(ForgeRegistries.ITEMS.getValue(new ResourceLocation("maid_upgrades", "return_amulet")) instanceof ReturnAmuletItem);
        assertTrue(Files.exists(Path.of("config", "maid_upgrades.properties")));
        assertTrue(Files.exists(Path.of("config", "maid_upgrades_projectiles.properties")));
        // The maid class is woven: the home tick handler was merged into it.
        assertTrue(Arrays.stream(EntityMaid.class.getDeclaredMethods()).anyMatch(m -> m.getName().contains("homeTick")));

        DemoWorld world = new DemoWorld();
        assertTrue(DemoWorld.items(world.owner.m_150109_()).stream()
                .map(ItemStack::m_41720_).anyMatch(item -> item instanceof ReturnAmuletItem));
        double startX = world.maid.m_20185_();
        for (int tick = 0; tick < 20; tick++) {
            world.tick();
        }
        assertNotEquals(startX, world.maid.m_20185_());
        assertEquals(1, DemoWorld.items(world.owner.m_150109_()).size());
    }
}
