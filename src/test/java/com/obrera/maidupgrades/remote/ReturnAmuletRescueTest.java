/*
 * Tests the return amulet worn in bauble slot 4. The first test checks that blows which are not
 * deadly leave its uses alone. It then checks that a death blow leaves the maid alive at full
 * health within 2 blocks of her owner, spends one use, and sends the owner particles, a sound and
 * a message sized by the rescue intensity. The second test spends the last use with effects off:
 * the amulet empties, nothing is sent, and the next death blow kills. Each body resets the amulet
 * settings in `finally`, because the config is static and the next test would inherit it.
 */
package com.obrera.maidupgrades.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.core.ModItems;

import java.util.List;

import launcher.DemoWorld;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import org.junit.jupiter.api.Test;

class ReturnAmuletRescueTest {
    @Test
    void deathBlowIsSurvivedNearTheOwnerWithEffectsScaledByIntensity() {
        Body.rescue();
    }

    @Test
    void lastUseConsumesTheAmuletAndEffectsFollowTheSettings() {
        Body.lastUse();
    }

    /** Kept apart so that loading the test class does not load the entity classes before the boot. */
    static final class Body {
        /**
         * Particles, sounds and messages share one switch. Intensity can only be cycled, so the
         * loop steps until the wanted value comes round; it must be a value the cycle reaches, or
         * the loop never exits.
         */
        private static void setEffects(boolean on, int intensity) {
            MaidUpgradesConfig.setRescueParticles(on);
            MaidUpgradesConfig.setRescueSounds(on);
            MaidUpgradesConfig.setRescueMessages(on);
            while (MaidUpgradesConfig.rescueIntensity() != intensity) {
                MaidUpgradesConfig.cycleRescueIntensity();
            }
        }

        /**
         * Returns the very stack it puts in slot 4, so callers can read its remaining uses
         * afterwards; the last-use test checks that this same stack ends up empty.
         */
        private static ItemStack wear(DemoWorld world, int uses) {
            ItemStack amulet = ModItems.RETURN_AMULET.get().m_7968_();
            ReturnAmuletItem.setRemainingUses(amulet, uses);
            world.maid.getMaidBauble().setStackInSlot(4, amulet);
            return amulet;
        }

        static void rescue() {
            try {
                setEffects(true, 1);
                DemoWorld world = new DemoWorld();
                ItemStack amulet = wear(world, 3);
                // The owner's blow, halved by the companion protection, and his wolf's, cancelled, kill nobody.
                Wolf wolf = EntityType.WOLF.m_20615_(world.level);
                wolf.m_21816_(world.owner.m_20148_());
                wolf.m_7105_(true);
                world.level.m_7967_(wolf);
                // At 15 health, the owner's 20 halved to 10 leaves 5, so that blow is not a death
                // blow and the amulet must not fire.
                world.maid.m_21153_(15.0F);
                MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(world.owner, world.maid));
                world.maid.m_6469_(new DamageSource("player", world.owner, world.owner), 20.0F);
                assertEquals(5.0F, world.maid.m_21223_(), 1.0E-4F);
                world.maid.f_19817_ = 0;
                // At 5 health the wolf's 30 would kill her. Health stays 5 and uses stay 3, so the
                // cancel happens before the amulet is consulted.
                world.maid.m_6469_(new DamageSource("mob", wolf, wolf), 30.0F);
                assertEquals(5.0F, world.maid.m_21223_(), 1.0E-4F);
                assertEquals(3, ReturnAmuletItem.getRemainingUses(amulet));
                // Cleared so the checks below see only what the rescue sends.
                world.owner.sent.clear();

                world.maid.f_19817_ = 0;
                // 100 generic damage with no attacker is well over her health, so this is the
                // death blow the amulet must absorb.
                world.maid.m_6469_(new DamageSource("generic", null, null), 100.0F);

                assertTrue(world.maid.m_6084_());
                assertEquals(world.maid.m_21233_(), world.maid.m_21223_());
                assertTrue(world.maid.m_20270_(world.owner) < 2.0F, "brought back to the owner");
                // One rescue spends one use: 3 becomes 2.
                assertEquals(2, ReturnAmuletItem.getRemainingUses(amulet));
                List<Object> sent = world.owner.sent;
                // At intensity 1 the expected effects are 30 particles and volume 0.7; the message
                // reports the uses left after this rescue.
                assertTrue(sent.stream().anyMatch(p -> p instanceof ServerPlayer.Particles particles && particles.count() == 30));
                assertTrue(sent.stream().anyMatch(p -> p instanceof ServerPlayer.Sound sound && Math.abs(sound.volume() - 0.7F) < 1.0E-4F));
                assertTrue(sent.stream().anyMatch(p -> p instanceof Component message && message.getString().contains("Uses left: 2")));
            } finally {
                // Restores every amulet setting changed by `setEffects`, even when an assertion
                // fails.
                MaidUpgradesConfig.resetAmuletDefaults();
            }
        }

        static void lastUse() {
            try {
                // Effects are off and intensity is 2, so the empty `sent` list below shows that
                // the switch suppresses output whatever the intensity.
                setEffects(false, 2);
                DemoWorld world = new DemoWorld();
                ItemStack amulet = wear(world, 1);
                // Anything sent while the world was built is dropped, so only the rescue can add
                // to the list.
                world.owner.sent.clear();

                world.maid.m_6469_(new DamageSource("generic", null, null), 100.0F);

                assertTrue(world.maid.m_6084_());
                // Spending the last use empties both the bauble slot and the stack returned by
                // `wear`.
                assertTrue(world.maid.getMaidBauble().getStackInSlot(4).m_41619_() && amulet.m_41619_());
                assertTrue(world.owner.sent.isEmpty());
                // Without an amulet, the next death blow kills.
                world.maid.f_19817_ = 0;
                world.maid.m_6469_(new DamageSource("generic", null, null), 100.0F);
                // Without an amulet the same 100 damage takes her health to exactly 0.
                assertEquals(0.0F, world.maid.m_21223_());
            } finally {
                MaidUpgradesConfig.resetAmuletDefaults();
            }
        }
    }
}
