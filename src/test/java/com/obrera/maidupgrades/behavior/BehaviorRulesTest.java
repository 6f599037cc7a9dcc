/*
 * Checks two combat rules of the behaviour modes, each in a fresh DemoWorld. In the first, an
 * owner hurt by a hostile is defended or not, depending on the OBEDIENT profile's auto-attack flag
 * and the global behaviour switch. In the second, a TIMID maid whose profile forbids attacks loses
 * her target and combat task within one tick. Each scenario saves the config values it changes and
 * restores them in finally.
 */
package com.obrera.maidupgrades.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.obrera.maidupgrades.config.BehaviorProfileConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import launcher.DemoWorld;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BehaviorRulesTest {
    @Test
    void theModeTheMatrixAndTheSwitchDecideWhetherSheDefendsHerOwner() {
        Play.defendOwner();
    }

    @Test
    void attackGateStripsTargetAndCombatTaskEachTick() {
        Play.gate();
    }

    /** Loaded only after the boot, so the classes it names are woven (the verifier loads them). */
    static final class Play {
        static Monster hostile(DemoWorld world) {
            // Monster is abstract, so an empty anonymous subclass of the creeper type stands in
            // for a hostile. It is spawned at x 4.5 on the floor.
            Monster mob = new Monster(EntityType.CREEPER, world.level) { };
            mob.m_6034_(4.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
            world.level.m_7967_(mob);
            return mob;
        }

        /** The owner is hurt by a hostile: does his armed maid in this mode take it on? */
        static boolean defends(BehaviorMode mode) {
            DemoWorld world = new DemoWorld();
            // The iron sword in backpack slot 0 arms her. Each call builds a new world, so no
            // target or mode carries over between calls.
            world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.IRON_SWORD));
            MaidBehaviorData.applySelection(world.maid, mode.ordinal());
            Monster mob = hostile(world);
            // The owner takes 2 damage from a mob attack source made by the hostile. The method
            // then returns true only if her target is that same mob.
            world.owner.m_6469_(mob.m_269291_().m_269333_(mob), 2.0F);
            return world.maid.m_5448_() == mob;
        }

        static void defendOwner() {
            boolean behavior = SystemFeatureConfig.behaviorEnabled();
            boolean auto = BehaviorProfileConfig.autoAttack(BehaviorMode.OBEDIENT);
            try {
                SystemFeatureConfig.setBehaviorEnabled(true);
                // The flag is tested off, then on, then set off again before the behaviour switch
                // is turned off. This way the final true can come only from the disabled system,
                // not from a leftover auto-attack flag.
                BehaviorProfileConfig.set(BehaviorMode.OBEDIENT, BehaviorProfileConfig.AUTO_ATTACK, false);
                assertFalse(defends(BehaviorMode.OBEDIENT));
                BehaviorProfileConfig.set(BehaviorMode.OBEDIENT, BehaviorProfileConfig.AUTO_ATTACK, true);
                assertTrue(defends(BehaviorMode.OBEDIENT));
                BehaviorProfileConfig.set(BehaviorMode.OBEDIENT, BehaviorProfileConfig.AUTO_ATTACK, false);
                // With the behaviour system off every maid fights as an aggressive one.
                SystemFeatureConfig.setBehaviorEnabled(false);
                assertTrue(defends(BehaviorMode.OBEDIENT));
            } finally {
                SystemFeatureConfig.setBehaviorEnabled(behavior);
                BehaviorProfileConfig.set(BehaviorMode.OBEDIENT, BehaviorProfileConfig.AUTO_ATTACK, auto);
            }
        }

        static void gate() {
            boolean behavior = SystemFeatureConfig.behaviorEnabled();
            boolean attacks = BehaviorProfileConfig.attacks(BehaviorMode.TIMID);
            try {
                SystemFeatureConfig.setBehaviorEnabled(true);
                // With ATTACKS false for TIMID, her profile forbids fighting, which is what the
                // gate enforces.
                BehaviorProfileConfig.set(BehaviorMode.TIMID, BehaviorProfileConfig.ATTACKS, false);
                DemoWorld world = new DemoWorld();
                MaidBehaviorData.applySelection(world.maid, BehaviorMode.TIMID.ordinal());
                Monster mob = hostile(world);
                // Within her reach: the gate runs before her first swing.
                mob.m_6034_(6.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
                world.maid.setTask(new TaskAttack());
                world.maid.m_6710_(mob);
                // A single tick must be enough. The three checks require a null target, the mob
                // still at full health (no hit landed), and the host's idle task in place of
                // TaskAttack.
                world.tick();
                assertNull(world.maid.m_5448_());
                assertEquals(mob.m_21233_(), mob.m_21223_());
                assertEquals("touhou_little_maid:idle", world.maid.getTask().getUid().toString());
            } finally {
                SystemFeatureConfig.setBehaviorEnabled(behavior);
                BehaviorProfileConfig.set(BehaviorMode.TIMID, BehaviorProfileConfig.ATTACKS, attacks);
            }
        }
    }
}
