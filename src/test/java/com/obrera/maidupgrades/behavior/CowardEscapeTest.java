/*
 * Exercises the COWARD mode's escape movement in a DemoWorld with the maid at x -1.5 and a hostile
 * three blocks east. Before each test, the behaviour system and COWARD's special movement are
 * switched on, and after each test the saved values are put back. The flee test expects her to
 * move west and to path about ten blocks ahead. The leaves test expects her to clear a two-block
 * leaf wall in her way. The home test expects the way home to win over fleeing, even though home
 * lies past the hostile.
 */
package com.obrera.maidupgrades.behavior;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrera.maidupgrades.config.BehaviorProfileConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import launcher.DemoWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CowardEscapeTest {
    /**
     * Values seen before each test, kept so that restore can put them back.
     */
    private boolean behavior;
    private boolean special;

    @BeforeEach
    void cowardOn() {
        behavior = SystemFeatureConfig.behaviorEnabled();
        special = BehaviorProfileConfig.specialMovement(BehaviorMode.COWARD);
        SystemFeatureConfig.setBehaviorEnabled(true);
        BehaviorProfileConfig.set(BehaviorMode.COWARD, BehaviorProfileConfig.SPECIAL_MOVEMENT, true);
    }

    @AfterEach
    void restore() {
        SystemFeatureConfig.setBehaviorEnabled(behavior);
        BehaviorProfileConfig.set(BehaviorMode.COWARD, BehaviorProfileConfig.SPECIAL_MOVEMENT, special);
    }

    @Test
    void cowardRunsAboutTenBlocksAwayFromAHostile() throws InterruptedException {
        Play.flee();
    }

    @Test
    void stuckCowardClearsTheLeavesInHerWay() throws InterruptedException {
        Play.clearLeaves();
    }

    @Test
    void cowardGoingHomeWalksPastTheHostile() throws InterruptedException {
        // Only this test needs the home feature, so it saves and restores that switch itself, in
        // addition to the per-test setup.
        boolean home = SystemFeatureConfig.homeEnabled();
        try {
            SystemFeatureConfig.setHomeEnabled(true);
            Play.goHome();
        } finally {
            SystemFeatureConfig.setHomeEnabled(home);
        }
    }

    /** Loaded only after the boot, so the classes it names are woven (the verifier loads them). */
    static final class Play {
        /** Maid at x -1.5, within the owner's follow distance; a hostile three blocks east of her. */
        static DemoWorld coward() {
            DemoWorld world = new DemoWorld();
            world.maid.m_6034_(-1.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
            MaidBehaviorData.applySelection(world.maid, BehaviorMode.COWARD.ordinal());
            Monster mob = new Monster(EntityType.CREEPER, world.level) { };
            mob.m_6034_(1.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
            world.level.m_7967_(mob);
            return world;
        }

        /** The escape counts real 50 ms steps, so the world ticks at game speed. */
        static void run(DemoWorld world, int ticks) throws InterruptedException {
            for (int i = 0; i < ticks; i++) {
                world.tick();
                // Each tick waits 55 ms, slightly more than one 50 ms step. Ten ticks therefore
                // span at least 550 ms of wall time.
                Thread.sleep(55);
            }
        }

        static void flee() throws InterruptedException {
            DemoWorld world = coward();
            run(world, 10);
            // From a start of x -1.5, she must be more than a block further west after 10 ticks.
            assertTrue(world.maid.m_20185_() < -2.5D, "fled west: " + world.maid.m_20185_());
            // Her path leads about ten blocks west of her, away from the hostile.
            double ahead = world.maid.m_20185_() - world.maid.m_21573_().m_26570_().m_77406_().m_123341_();
            assertTrue(ahead > 8.5D && ahead < 11.5D, "path " + ahead + " blocks ahead");
        }

        static void goHome() throws InterruptedException {
            DemoWorld world = coward();
            // The first send is made with her at x 5.5, east of the hostile at 1.5. She is then
            // moved back to -1.5 for the second send. Ending above -1.0 after 20 ticks shows she
            // moved east toward the hostile instead of fleeing west.
            world.maid.m_6034_(5.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
            MaidHomeNetwork.send(world.maid.m_19879_(), 0);
            world.maid.m_6034_(-1.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
            MaidHomeNetwork.send(world.maid.m_19879_(), 1);
            run(world, 20);
            assertTrue(world.maid.m_20185_() > -1.0D, "went east: " + world.maid.m_20185_());
        }

        static void clearLeaves() throws InterruptedException {
            DemoWorld world = coward();
            // Leaves fill both the feet and head blocks at x -3, directly on her westward escape
            // line. She can only pass by clearing them: the feet block must be air and she must
            // end west of -3.0 after 40 ticks.
            BlockPos feet = new BlockPos(-3, DemoWorld.FLOOR_Y + 1, 0);
            BlockPos head = new BlockPos(-3, DemoWorld.FLOOR_Y + 2, 0);
            world.level.m_7731_(feet, Blocks.OAK_LEAVES.m_49966_(), 3);
            world.level.m_7731_(head, Blocks.OAK_LEAVES.m_49966_(), 3);
            run(world, 40);
            assertTrue(world.level.m_8055_(feet).m_60795_());
            assertTrue(world.maid.m_20185_() < -3.0D, "went through: " + world.maid.m_20185_());
        }
    }
}
