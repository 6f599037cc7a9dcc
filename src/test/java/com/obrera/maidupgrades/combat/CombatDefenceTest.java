/*
 * Checks how the maid responds to threats. When her owner is hurt by a mob, she targets the
 * attacker, takes up the attack task, and moves a sword to her main hand and a shield to her off
 * hand from her backpack. When she is down to 2 health, she drops the fight, goes idle and stays
 * next to her owner. The nested Mobs helpers are shared by the other combat tests in this package.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import launcher.DemoWorld;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CombatDefenceTest {
    /** Kept apart so that the test class itself never loads the entity classes before the boot. */
    static final class Mobs {
        /**
         * The mob is placed one block above DemoWorld.FLOOR_Y and added to the level before it is
         * returned.
         */
        static Creeper hostile(DemoWorld world, double x, double z) {
            Creeper mob = EntityType.CREEPER.m_20615_(world.level);
            mob.m_6034_(x, DemoWorld.FLOOR_Y + 1, z);
            world.level.m_7967_(mob);
            return mob;
        }

        /**
         * Takes Object and casts, so callers can hold mobs as Object; the damage source is built
         * from the attacker's m_269291_ with the attacker passed in, and the result is whether
         * m_6469_ accepted the hit.
         */
        static boolean hurt(Object victim, Object attacker, float amount) {
            LivingEntity living = (LivingEntity) attacker;
            return ((Entity) victim).m_6469_(living.m_269291_().m_269333_(living), amount);
        }

        static void target(Object mob, Object target) {
            ((Mob) mob).m_6710_((LivingEntity) target);
        }
    }

    @Test
    void ownerHurtMakesMaidArmAndTargetAttacker() {
        DemoWorld world = new DemoWorld();
        // The gear starts in backpack slots 0 and 1, not in her hands, so the assertions below
        // show she moved it there herself.
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.IRON_SWORD));
        world.maid.getAvailableBackpackInv().setStackInSlot(1, new ItemStack(Items.SHIELD));
        Object mob = Mobs.hostile(world, 4.5D, 0.5D);
        Mobs.hurt(world.owner, mob, 2.0F);
        assertSame(mob, world.maid.m_5448_());
        assertEquals("touhou_little_maid:attack", world.maid.getTask().getUid().toString());
        assertSame(Items.IRON_SWORD, world.maid.m_21205_().m_41720_());
        assertSame(Items.SHIELD, world.maid.m_21206_().m_41720_());
    }

    @Test
    void maidAtTwoHealthRetreatsToOwnerInsteadOfFighting() {
        DemoWorld world = new DemoWorld();
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.IRON_SWORD));
        Object mob = Mobs.hostile(world, 8.5D, 3.5D);
        // Health is set to 2 before the 0.5 hit so that she is at low health when the mob attacks.
        world.maid.m_21153_(2.0F);
        Mobs.hurt(world.maid, mob, 0.5F);
        assertNull(world.maid.m_5448_());
        assertEquals("touhou_little_maid:idle", world.maid.getTask().getUid().toString());
        // Only the x distance to the owner is compared, and it must be under 2 blocks.
        assertTrue(Math.abs(world.maid.m_20185_() - world.owner.m_20185_()) < 2.0D);
    }
}
