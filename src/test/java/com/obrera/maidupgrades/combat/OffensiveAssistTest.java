/*
 * Checks that the maid takes up the target her owner attacks, whether he hurts it himself or his
 * arrow hits it. It also checks that a sword kept in backpack slot 0 ends up in her hand. No world
 * tick runs between the owner's hit and the checks, so the target has to be set while the hurt or
 * impact event is handled.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.obrera.maidupgrades.combat.CombatDefenceTest.Mobs;
import launcher.DemoWorld;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import org.junit.jupiter.api.Test;

class OffensiveAssistTest {
    @Test
    void maidEngagesWhatHerOwnerHits() {
        DemoWorld world = new DemoWorld();
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.IRON_SWORD));
        Object mob = Mobs.hostile(world, 3.5D, 3.5D);
        Mobs.hurt(mob, world.owner, 1.0F);
        assertSame(mob, world.maid.m_5448_());
        // OffensiveAssist must report the same mob as its priority target, not only the target set
        // on the maid.
        assertSame(mob, OffensiveAssist.getPriorityTarget(world.maid));
        // The sword was placed only in the backpack, so finding it through m_21205_ shows it was
        // moved there when she took the target.
        assertSame(Items.IRON_SWORD, world.maid.m_21205_().m_41720_());
    }

    @Test
    void maidEngagesWhatHerOwnersArrowHits() {
        DemoWorld world = new DemoWorld();
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.IRON_SWORD));
        Object mob = Mobs.hostile(world, 3.5D, 3.5D);
        MinecraftForge.EVENT_BUS.post(Shots.impact(world, mob));
        assertSame(mob, world.maid.m_5448_());
    }

    static final class Shots {
        static ProjectileImpactEvent impact(DemoWorld world, Object hit) {
            // The arrow is never added to the level; the event alone carries the owner and the hit
            // mob.
            Arrow arrow = new Arrow(world.level, (LivingEntity) (Object) world.owner);
            return new ProjectileImpactEvent(arrow, new EntityHitResult((Entity) hit));
        }
    }
}
