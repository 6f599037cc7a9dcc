/*
 * Cancels damage to a maid caused by its owner within 250 ms of the owner attacking a different
 * entity, treating it as sweep splash. `onAttackEntity` records each player's latest target and
 * time by UUID. `onLivingHurt` first lets `AoeFriendlyFireGuard.protectEvent` decide; if that
 * returns false, it checks the UUID match, the time window and the target identity. Stale records
 * are removed only when read.
 */
package com.obrera.maidupgrades.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SweepProtectionEvents {
    /**
     * 250_000_000 ns is 250 ms.
     */
    private static final long SWEEP_WINDOW_NANOS = 250_000_000L;

    /**
     * One record per player: a newer attack replaces the older one.
     */
    private static final Map<UUID, AttackRecord> PRIMARY_ATTACKS = new ConcurrentHashMap<>();

    private SweepProtectionEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        Entity target = event.getTarget();
        if (player == null || target == null) {
            return;
        }

        UUID playerUuid = player.m_20148_();
        if (playerUuid != null) {
            PRIMARY_ATTACKS.put(playerUuid, new AttackRecord(target, System.nanoTime()));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // When the guard has already handled the event, this check is skipped.
        if (AoeFriendlyFireGuard.protectEvent(event)) {
            return;
        }
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }

        DamageSource source = event.getSource();
        if (source == null) {
            return;
        }

        Entity attacker = source.m_7639_();
        if (!(attacker instanceof Player player)) {
            return;
        }

        // The UUID the maid returns here must equal the attacking player's UUID.
        UUID maidUuid = maid.m_21805_();
        UUID playerUuid = player.m_20148_();
        if (maidUuid == null || playerUuid == null || !maidUuid.equals(playerUuid)) {
            return;
        }

        AttackRecord record = PRIMARY_ATTACKS.get(playerUuid);
        if (record == null) {
            return;
        }

        // A negative or too-large gap expires the record. The two-argument remove only deletes
        // this exact record, so a newer attack stored meanwhile survives.
        long elapsedNanos = System.nanoTime() - record.startedNanos;
        if (elapsedNanos < 0L || elapsedNanos > SWEEP_WINDOW_NANOS) {
            PRIMARY_ATTACKS.remove(playerUuid, record);
            return;
        }

        // A hit on the maid as the primary target is a direct attack and is let through.
        if (record.primaryTarget == maid) {
            return;
        }

        // Shortly after the owner attacked something else, damage to the maid is sweep splash.
        event.setCanceled(true);
    }

    /**
     * Holds a strong reference to the target entity until the record is replaced or found expired.
     */
    private static final class AttackRecord {
        private final Entity primaryTarget;
        private final long startedNanos;

        private AttackRecord(Entity primaryTarget, long startedNanos) {
            this.primaryTarget = primaryTarget;
            this.startedNanos = startedNanos;
        }
    }
}
