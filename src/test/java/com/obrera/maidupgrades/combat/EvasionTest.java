/*
 * Checks two ways the maid avoids danger in a DemoWorld: stepping back from a lit creeper and, for
 * an arrow flying at her, either sidestepping or taking a shield out of her backpack. Each test
 * puts her at x 2.5, z 0.5 and runs one tick. It then adds the hazard on her -z side and ticks a
 * fixed number of times before checking.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.obrera.maidupgrades.combat.CombatDefenceTest.Mobs;
import launcher.DemoWorld;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class EvasionTest {
    static final class Hazards {
        static void ignite(Object creeper) {
            ((Creeper) creeper).ignite();
        }

        /** A stray arrow (no shooter) flying along +z at the maid's chest height. */
        static Object arrowToward(DemoWorld world, double x, double z) {
            Arrow arrow = EntityType.ARROW.m_20615_(world.level);
            arrow.m_6034_(x, DemoWorld.FLOOR_Y + 2.2D, z);
            // At 1.5 per tick, an arrow started at z -8.5 needs about six ticks to cover the 9
            // blocks to her at z 0.5. The four and five ticks the tests run therefore end before
            // it arrives.
            arrow.m_20256_(new Vec3(0.0D, 0.0D, 1.5D));
            world.level.m_7967_(arrow);
            return arrow;
        }
    }

    @Test
    void maidBacksAwayFromLitCreeper() {
        DemoWorld world = new DemoWorld();
        world.maid.m_6034_(2.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
        world.tick();
        // The creeper sits 4 blocks from her on the -z side, in her x column, so backing away
        // means moving toward +z. The check wants more than 2.0, at least 1.5 beyond her start of
        // 0.5.
        Hazards.ignite(Mobs.hostile(world, 2.5D, -3.5D));
        for (int t = 0; t < 15; t++) world.tick();
        assertTrue(world.maid.m_20189_() > 2.0D, "backed away: " + world.maid.m_20189_());
    }

    @Test
    void maidSideStepsIncomingArrow() {
        DemoWorld world = new DemoWorld();
        world.maid.m_6034_(2.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
        world.tick();
        Hazards.arrowToward(world, 2.5D, -8.5D);
        for (int t = 0; t < 5; t++) world.tick();
        // Math.abs counts a sidestep in either direction, and 0.05 is the smallest shift from her
        // start of 2.5 that the check accepts.
        assertTrue(Math.abs(world.maid.m_20185_() - 2.5D) > 0.05D, "side-stepped: " + world.maid.m_20185_());
    }

    @Test
    void maidRaisesShieldFromBackpackAgainstIncomingArrow() {
        DemoWorld world = new DemoWorld();
        world.maid.m_6034_(2.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
        // The shield starts in backpack slot 3 and in no hand, so finding it through m_21206_
        // after four ticks shows she fetched it.
        world.maid.getAvailableBackpackInv().setStackInSlot(3, new ItemStack(Items.SHIELD));
        world.tick();
        Hazards.arrowToward(world, 2.5D, -8.5D);
        for (int t = 0; t < 4; t++) world.tick();
        assertSame(Items.SHIELD, world.maid.m_21206_().m_41720_());
    }
}
