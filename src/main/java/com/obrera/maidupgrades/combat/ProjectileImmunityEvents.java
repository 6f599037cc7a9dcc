/*
 * Decides whether a projectile that hits a maid passes through her instead of striking. Only
 * entity hits on an EntityMaid are handled. If protection is off, the result is set to DEFAULT.
 * Otherwise three checks run in order: the rule for whoever fired it, effect-carrying projectiles
 * and projectiles that deal no direct damage. Any of them grants immunity, giving SKIP_ENTITY.
 * Because this listener runs at LOWEST priority and always sets a result for maid hits, its answer
 * replaces any impact result set by earlier listeners.
 */
package com.obrera.maidupgrades.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.ProjectileProtectionConfig;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Egg;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "maid_upgrades",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class ProjectileImmunityEvents {
    private ProjectileImmunityEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hitResult)) {
            return;
        }

        if (!(hitResult.m_82443_() instanceof EntityMaid maid)) {
            return;
        }

        // Setting DEFAULT here, instead of returning with no change, also clears any skip an
        // earlier listener asked for.
        if (!ProjectileProtectionConfig.enabled()) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.DEFAULT);
            return;
        }

        Projectile projectile = event.getProjectile();
        boolean immune = protectByOwner(maid, projectile.m_19749_());

        if (!immune && ProjectileProtectionConfig.effectProjectiles() && hasEffects(projectile)) {
            immune = true;
        }

        if (!immune && ProjectileProtectionConfig.noDamageProjectiles() && hasNoDirectDamage(projectile)) {
            immune = true;
        }

        event.setImpactResult(immune
                ? ProjectileImpactEvent.ImpactResult.SKIP_ENTITY
                : ProjectileImpactEvent.ImpactResult.DEFAULT);
    }

    /**
     * A missing owner uses the ownerless setting. A player is checked against the maid's owner
     * UUID. A Mob is either allied or an enemy. Any other owner type returns false, leaving only
     * the projectile-type checks.
     */
    private static boolean protectByOwner(EntityMaid maid, Entity owner) {
        if (owner == null) {
            return ProjectileProtectionConfig.ownerless();
        }

        if (owner instanceof Player player) {
            UUID maidOwner = maid.m_21805_();
            boolean ownerPlayer = maidOwner != null && maidOwner.equals(player.m_20148_());

            return ownerPlayer
                    ? ProjectileProtectionConfig.ownerPlayer()
                    : ProjectileProtectionConfig.otherPlayers();
        }

        if (owner instanceof Mob) {
            return isAlliedMob(maid, owner)
                    ? ProjectileProtectionConfig.alliedMobs()
                    : ProjectileProtectionConfig.enemyMobs();
        }

        return false;
    }

    /**
     * Only a tamed animal whose owner UUID equals the maid's counts as allied. A maid with no
     * owner UUID has no allies, and neither does a mob that is not a TamableAnimal.
     */
    private static boolean isAlliedMob(EntityMaid maid, Entity owner) {
        if (!(owner instanceof TamableAnimal animal)) {
            return false;
        }

        UUID maidOwner = maid.m_21805_();
        UUID animalOwner = animal.m_21805_();

        return maidOwner != null && maidOwner.equals(animalOwner);
    }

    private static boolean hasEffects(Projectile projectile) {
        if (projectile instanceof SpectralArrow) {
            return true;
        }

        // An Arrow whose m_36889_() is not -1 counts as carrying effects.
        if (projectile instanceof Arrow arrow && arrow.m_36889_() != -1) {
            return true;
        }

        // Lowercasing with Locale.ROOT keeps the keyword match independent of the system locale;
        // the fully qualified name is searched, so package names can match too.
        String className = projectile.getClass().getName().toLowerCase(Locale.ROOT);

        return className.contains("tipped")
                || className.contains("effect")
                || className.contains("potion")
                || className.contains("spectral");
    }

    /**
     * Vanilla snowballs and eggs count first, then class names, then a reflective damage getter.
     */
    private static boolean hasNoDirectDamage(Projectile projectile) {
        if (projectile instanceof Snowball || projectile instanceof Egg) {
            return true;
        }

        String className = projectile.getClass().getName().toLowerCase(Locale.ROOT);

        if (className.contains("snowball")
                || className.endsWith(".egg")
                || className.contains("thrown_egg")) {
            return true;
        }

        // Modded projectiles: look for a damage getter reporting zero or less
        for (String methodName : new String[]{"getBaseDamage", "getDamage", "damage"}) {
            try {
                Object result = projectile.getClass().getMethod(methodName).invoke(projectile);
                if (result instanceof Number number && number.doubleValue() <= 0.0D) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }
}
