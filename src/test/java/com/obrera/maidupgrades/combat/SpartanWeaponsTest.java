/*
 * Checks how the maid handles Spartan Weaponry items. It covers a sword-only melee fight to the
 * death and throwing knives, whose throws are counted in the AmmoUsed tag and which are fetched
 * back afterwards. It also covers a boomerang picked up after a delay, the slow from a two-handed
 * weapon, a heavy crossbow firing bolts from the backpack, and the reach and sweep_damage traits.
 * Most entity work goes through the Spartan helpers, which take Object and cast inside. IRON is
 * the one material for every weapon built here.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.combat.CombatDefenceTest.Mobs;
import com.oblivioussp.spartanweaponry.api.WeaponMaterial;
import com.oblivioussp.spartanweaponry.api.trait.WeaponTrait;
import com.oblivioussp.spartanweaponry.entity.projectile.BoomerangEntity;
import com.oblivioussp.spartanweaponry.entity.projectile.ThrowingKnifeEntity;
import com.oblivioussp.spartanweaponry.item.BoltItem;
import com.oblivioussp.spartanweaponry.item.BoomerangItem;
import com.oblivioussp.spartanweaponry.item.HeavyCrossbowItem;
import com.oblivioussp.spartanweaponry.item.SwordBaseItem;
import com.oblivioussp.spartanweaponry.item.ThrowingKnifeItem;
import java.util.List;
import launcher.DemoWorld;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SpartanWeaponsTest {
    private static final WeaponMaterial IRON = new WeaponMaterial("iron");

    /** Entity work kept apart so the test class never loads the entity classes before the boot. */
    static final class Spartan {
        static <T extends Entity> List<T> around(DemoWorld world, Class<T> type) {
            // Searches a fixed box, from -30 to 30 in x and z and from 40 to 90 in y, rather than
            // a box around any entity.
            return world.level.m_45976_(type, new AABB(-30, 40, -30, 30, 90, 30));
        }

        static Object boomerangAtMaid(DemoWorld world, ItemStack weapon) {
            // Created with the maid as thrower and spawned at her own position, so no flight is
            // needed before pickup can happen.
            BoomerangEntity boomerang = new BoomerangEntity(world.level, world.maid);
            boomerang.setWeapon(weapon);
            boomerang.m_6034_(world.maid.m_20185_(), world.maid.m_20186_(), world.maid.m_20189_());
            world.level.m_7967_(boomerang);
            return boomerang;
        }

        static boolean inMeleeRange(EntityMaid maid, Object target) {
            return maid.m_217066_((LivingEntity) target);
        }

        static void sweep(EntityMaid maid, Object target) {
            maid.doSweepHurt((Entity) target);
        }

        static float health(Object entity) {
            return ((LivingEntity) entity).m_21223_();
        }

        static boolean slowed(EntityMaid maid) {
            return maid.hasEffect(MobEffects.f_19597_);
        }
    }

    @Test
    void maidArmedOnlyWithSpartanSwordFightsOnUntilHerTargetIsDead() {
        DemoWorld world = new DemoWorld();
        world.maid.setTask(TaskManager.getTaskMap().get(new ResourceLocation("touhou_little_maid", "attack")));
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new SwordBaseItem(new Item.Properties(), 6.0F)));
        Object mob = Mobs.hostile(world, 6.5D, 0.5D);
        Mobs.target(world.maid, mob);
        // Stops as soon as the health reaches 0, with 200 ticks as the limit. The checks after it
        // then show that she fought to the end and stayed on the attack task with only a Spartan
        // sword.
        for (int t = 0; t < 200 && Spartan.health(mob) > 0.0F; t++) world.tick();
        assertEquals(0.0F, Spartan.health(mob));
        assertEquals("touhou_little_maid:attack", world.maid.getTask().getUid().toString());
    }

    @Test
    void throwingKnifeIsThrownAtDistantTargetAndAmmoCounted() {
        DemoWorld world = new DemoWorld();
        ItemStack knives = new ItemStack(new ThrowingKnifeItem(IRON, new Item.Properties(), 3.0F, 8, 20));
        world.maid.m_21008_(InteractionHand.MAIN_HAND, knives);
        Mobs.target(world.maid, Mobs.hostile(world, -0.5D, 0.5D));
        world.tick();
        assertEquals(1, Spartan.around(world, ThrowingKnifeEntity.class).size());
        // One tick must throw exactly one knife: one ThrowingKnifeEntity in the search box, and
        // AmmoUsed at 1 on the stack that started without it.
        assertEquals(1, knives.m_41784_().m_128451_("AmmoUsed"));
    }

    @Test
    void thrownKnifeIsFetchedBackOnceTheFightIsOver() {
        DemoWorld world = new DemoWorld();
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new ThrowingKnifeItem(IRON, new Item.Properties(), 3.0F, 8, 20)));
        Object mob = Mobs.hostile(world, 1.5D, 0.5D);
        Mobs.target(world.maid, mob);
        world.tick();
        ((Entity) mob).m_146870_();
        // Sixty ticks give her time to walk to the knife and pick it up once the mob is gone.
        for (int t = 0; t < 60; t++) world.tick();
        assertTrue(Spartan.around(world, ThrowingKnifeEntity.class).isEmpty());
        // The fetched knife is expected in backpack slot 0.
        assertTrue(world.maid.getAvailableBackpackInv().getStackInSlot(0).m_41720_() instanceof ThrowingKnifeItem);
    }

    @Test
    void theLastKnifeThatEmptiesHerHandIsFetchedBackToo() {
        DemoWorld world = new DemoWorld();
        ItemStack knives = new ItemStack(new ThrowingKnifeItem(IRON, new Item.Properties(), 3.0F, 8, 20));
        // AmmoUsed starts at 7, so the single throw in the next tick must leave her hand empty, as
        // checked below. That last knife must still be fetched.
        knives.m_41784_().m_128405_("AmmoUsed", 7);
        world.maid.m_21008_(InteractionHand.MAIN_HAND, knives);
        Object mob = Mobs.hostile(world, 1.5D, 0.5D);
        Mobs.target(world.maid, mob);
        world.tick();
        assertTrue(world.maid.m_21205_().m_41619_());
        ((Entity) mob).m_146870_();
        for (int t = 0; t < 60; t++) world.tick();
        assertTrue(Spartan.around(world, ThrowingKnifeEntity.class).isEmpty());
    }

    @Test
    void boomerangIsPickedUpOnlyAfterFortyTicks() {
        DemoWorld world = new DemoWorld();
        world.maid.m_6034_(2.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
        world.tick();
        Object boomerang = Spartan.boomerangAtMaid(world, new ItemStack(new BoomerangItem(IRON, new Item.Properties(), 2.0F, 1, 20)));
        // The boomerang must still exist at 30 ticks and be gone by 45, which brackets the
        // forty-tick delay named in the test.
        for (int t = 0; t < 30; t++) world.tick();
        assertFalse(((Entity) boomerang).m_213877_());
        for (int t = 0; t < 15; t++) world.tick();
        assertTrue(((Entity) boomerang).m_213877_());
        assertTrue(world.maid.getAvailableBackpackInv().getStackInSlot(0).m_41720_() instanceof BoomerangItem);
    }

    @Test
    void twoHandedWeaponWithFullOffhandSlowsHer() {
        DemoWorld world = new DemoWorld();
        // Read before the weapon is equipped, as the baseline for the slowed value.
        double speed = world.maid.m_21133_(Attributes.f_22279_);
        world.maid.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(new SwordBaseItem(new Item.Properties(), 6.0F, new WeaponTrait("two_handed", 1, 0.0F))));
        // One stone is enough to fill the other hand.
        world.maid.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.STONE));
        world.tick();
        assertTrue(Spartan.slowed(world.maid));
        assertTrue(world.maid.m_21133_(Attributes.f_22279_) < speed);
    }

    @Test
    void heavyCrossbowLoadsAimsAndFiresBolts() {
        DemoWorld world = new DemoWorld();
        world.maid.setTask(TaskManager.getTaskMap().get(new ResourceLocation("touhou_little_maid", "crossbow_attack")));
        world.maid.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(new HeavyCrossbowItem(IRON, new Item.Properties().m_41503_(300), 10, 5)));
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(new BoltItem(new Item.Properties(), 1.0F), 8));
        world.tick();
        // The task and crossbow are in place a tick before the target is set. The 25 ticks that
        // follow must cover loading, aiming and one shot.
        Mobs.target(world.maid, Mobs.hostile(world, -2.5D, 0.5D));
        for (int t = 0; t < 25; t++) world.tick();
        assertEquals(1, world.maid.m_21205_().m_41773_(), "one shot's wear");
        // Eight bolts less the one fired leaves 7.
        assertEquals(7, world.maid.getAvailableBackpackInv().getStackInSlot(0).m_41613_());
    }

    @Test
    void reachWeaponHitsFromFurtherAndSweepUsesItsTrait() {
        DemoWorld world = new DemoWorld();
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new SwordBaseItem(new Item.Properties(), 6.0F,
                new WeaponTrait("reach", 1, 3.5F), new WeaponTrait("sweep_damage", 2, 0.5F))));
        Object target = Mobs.hostile(world, 4.5D, 0.5D);
        Object bystander = Mobs.hostile(world, 5.5D, 0.5D);
        world.maid.m_146922_(90.0F); // facing -x, towards both
        // The reach trait, built with 3.5, must make the target at x 4.5 count as in melee range.
        assertTrue(Spartan.inMeleeRange(world.maid, target));
        float before = Spartan.health(bystander);
        Spartan.sweep(world.maid, target);
        // sweep_damage is built with 0.5, so the bystander's expected loss is half the value read
        // for f_22281_; an attack of 6.0 would take 3.0 off his health.
        double expected = world.maid.m_21133_(Attributes.f_22281_) * 0.5D;
        assertEquals(before - expected, Spartan.health(bystander), 1.0E-4D);
        assertTrue(((Entity) bystander).m_20184_().f_82479_ < 0.0D, "knocked away from her");
    }
}
