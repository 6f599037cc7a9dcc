/*
 * Fires one shot through the bow attack task registered as "ranged_attack" and checks the
 * resulting arrow. The test gives the maid a draw value of only 0.2. It still expects the arrow to
 * carry full-charge damage of 4 and to move at about 3 blocks per tick.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskBowAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.combat.CombatDefenceTest.Mobs;
import java.util.List;
import launcher.DemoWorld;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BowBallisticsTest {
    static final class Shot {
        static Arrow shoot(DemoWorld world, Object target, float draw) {
            TaskBowAttack task = (TaskBowAttack) TaskManager.getTaskMap().get(new ResourceLocation("touhou_little_maid", "ranged_attack"));
            // The arrow is fired by calling the task's performRangedAttack directly with the given
            // draw, not by ticking the world.
            task.performRangedAttack(world.maid, (LivingEntity) target, draw);
            List<Arrow> arrows = SpartanWeaponsTest.Spartan.around(world, Arrow.class);
            // The first arrow found near the world is taken as the shot; null means no arrow was
            // fired.
            return arrows.isEmpty() ? null : arrows.get(0);
        }
    }

    @Test
    void assistingMaidShootsAtFullChargeWithPlayerArrowSpeed() {
        DemoWorld world = new DemoWorld();
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        // Four arrows in backpack slot 0 give the maid ammunition.
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.f_42412_, 4));
        Arrow arrow = Shot.shoot(world, Mobs.hostile(world, -4.5D, 0.5D), 0.2F);
        assertNotNull(arrow);
        assertEquals(4.0D, arrow.m_36789_(), 1.0E-6D, "full-charge damage 2 + 2");
        Vec3 motion = arrow.m_20184_();
        // Speed is the length of the arrow's motion vector; a motion of (3, 0, 0) gives 3.
        double speed = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82480_ * motion.f_82480_ + motion.f_82481_ * motion.f_82481_);
        assertEquals(3.0D, speed, 0.15D);
    }
}
