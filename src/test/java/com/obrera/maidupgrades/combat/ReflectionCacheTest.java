/*
 * Checks PerformanceReflectionCache, whose entries are keyed by a namespace, a class, a method
 * name, the argument list and a flag. One tick with a hostile mob present must leave the
 * LivingTickEvent getEntity lookup cached under each of four namespaces. It must also leave an
 * m_20148_ lookup under auto for EntityMaid but not for Creeper. A remembered miss planted in the
 * cache must be answered as it stands, without a new search.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.combat.CombatDefenceTest.Mobs;
import com.obrera.maidupgrades.performance.PerformanceReflectionCache;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import launcher.DemoWorld;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

class ReflectionCacheTest {
    /**
     * One shared empty argument list for every no-argument lookup checked below.
     */
    private static final Object[] NO_ARGS = new Object[0];

    @Test
    void combatLookupsAreCachedAndTheCompanionTickSkipsOtherMobs() {
        DemoWorld world = new DemoWorld();
        Mobs.hostile(world, 3.5D, 3.5D);
        // Cleared after the world is built, so only the lookups made during the next tick are
        // counted.
        PerformanceReflectionCache.clear();
        world.tick();
        for (String namespace : new String[] {"auto", "guard", "spacing", "evasion"}) {
            assertTrue(PerformanceReflectionCache.contains(namespace, LivingEvent.LivingTickEvent.class, "getEntity", NO_ARGS, false), namespace);
        }
        assertTrue(PerformanceReflectionCache.contains("auto", EntityMaid.class, "m_20148_", NO_ARGS, false));
        // The absence of a Creeper entry shows the companion tick skipped the mob before looking
        // anything up on it.
        assertFalse(PerformanceReflectionCache.contains("auto", Creeper.class, "m_20148_", NO_ARGS, false));
    }

    @Test
    void aCachedLookupIsAnsweredWithoutSearchingAgain() {
        DemoWorld world = new DemoWorld();
        world.maid.setTask(TaskManager.getTaskMap().get(new ResourceLocation("touhou_little_maid", "attack")));
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        Mobs.hostile(world, 3.5D, 3.5D);
        try {
            // A remembered miss for the guard's task lookup: the guard can no longer see the task.
            PerformanceReflectionCache.put("guard", EntityMaid.class, "getTask", NO_ARGS, false, null);
            world.tick();
            // With the planted miss answering the guard's task lookup, she takes no target during
            // this tick.
            assertNull(world.maid.m_5448_());
        } finally {
            // Clearing removes the planted miss, so the next tick searches again and she finds her
            // target. Doing it in finally also keeps the miss from reaching other tests.
            PerformanceReflectionCache.clear();
        }
        world.tick();
        assertNotNull(world.maid.m_5448_());
    }
}
