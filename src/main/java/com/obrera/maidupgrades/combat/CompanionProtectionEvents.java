/*
 * Protects a player's maids and wolves from friendly fire and brings maids back to their owner
 * after the owner dies. Join and leave events keep LOADED_MAIDS, a server-side index from UUID to
 * the live maid instance. A player's death copies that player's loaded, non-home-mode maids into
 * PENDING_RETURNS, and the next respawn uses up that list and moves each maid to the player,
 * across dimensions if needed. The hurt, projectile-impact and tick handlers first pass the event
 * to the other combat helpers, then use areFriendly to cancel damage, skip hits or drop targets
 * between companions of the same owner. Login hands out a one-time starter amulet, tracked by a
 * persistent-data flag that clone events carry over.
 */
package com.obrera.maidupgrades.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.core.LifecycleFixes;
import com.obrera.maidupgrades.core.ModItems;
import com.obrera.maidupgrades.home.MaidMovementBase;
import com.obrera.maidupgrades.remote.ReturnAmuletItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionProtectionEvents {
    /**
     * Boolean key in the player's persistent data; once it is true, giveStarterAmulet does nothing
     * for that player.
     */
    private static final String STARTER_GIVEN = "MaidUpgradesStarterAmuletGiven";
    /**
     * Entity UUID to the loaded maid instance; returnMaid puts back whichever instance it ends up
     * moving, which after a dimension change may be a new one.
     */
    private static final Map<UUID, EntityMaid> LOADED_MAIDS = new ConcurrentHashMap<UUID, EntityMaid>();
    /**
     * Owner UUID to the maids captured at that owner's death; an entry stays until that player's
     * next respawn removes it.
     */
    private static final Map<UUID, List<EntityMaid>> PENDING_RETURNS = new ConcurrentHashMap<UUID, List<EntityMaid>>();

    private CompanionProtectionEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // These join hooks run for every entity on both sides, before the maid filter below.
        MaidMovementBase.applyJoinEvent(event);
        LifecycleFixes.onMaidLoaded(event.getEntity());
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }
        // A maid joining under a UUID already present replaces the older instance.
        LOADED_MAIDS.put(maid.m_20148_(), maid);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof EntityMaid maid) {
            // The two-argument remove deletes only if the key still maps to this exact instance,
            // so a newer instance already registered under the same UUID is kept.
            LOADED_MAIDS.remove(maid.m_20148_(), maid);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        giveStarterAmulet(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        // Every clone copies the flag, so a respawned or returning player is not given a second
        // starter amulet.
        if (original.m_128471_(STARTER_GIVEN)) {
            event.getEntity().getPersistentData().m_128379_(STARTER_GIVEN, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID ownerId = player.m_20148_();
        List<EntityMaid> maids = new ArrayList<EntityMaid>();
        for (EntityMaid maid : LOADED_MAIDS.values()) {
            // Maids in home mode stay where they are; only maids whose m_21805_() equals the dying
            // player's UUID are collected.
            if (maid == null || maid.m_213877_() || maid.isHomeModeEnable()) {
                continue;
            }
            if (ownerId.equals(maid.m_21805_())) {
                maids.add(maid);
            }
        }
        // A list is stored only when non-empty, so a death with no maids leaves any older unused
        // list in place; a non-empty list overwrites it.
        if (!maids.isEmpty()) {
            PENDING_RETURNS.put(ownerId, maids);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // remove makes each death's list usable for exactly one respawn.
        List<EntityMaid> maids = PENDING_RETURNS.remove(player.m_20148_());
        if (maids == null || maids.isEmpty()) {
            return;
        }
        for (EntityMaid maid : maids) {
            returnMaid(player, maid);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        AutoTaskSwitching.onOwnerHurt(event);
        OffensiveAssist.onLivingHurt(event);
        LivingEntity victim = event.getEntity();
        // Credits projectile damage to the shooter, so an arrow from the owner counts as the
        // owner.
        Entity attacker = resolveAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
        if (attacker == null) {
            return;
        }
        // This must come before areFriendly: a player and their own maid share an owner UUID, so
        // areFriendly would cancel the hit; here the hit lands at half strength, e.g. 8.0 becomes
        // 4.0.
        if (victim instanceof EntityMaid maid && attacker instanceof Player player && isOwner(player, maid)) {
            event.setAmount(event.getAmount() * 0.5f);
            return;
        }
        // Any other pair of same-owner companions, such as owner and wolf, two maids, or maid and
        // wolf, takes no damage.
        if (areFriendly(attacker, victim)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        OffensiveAssist.onProjectileImpact(event);
        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)) {
            return;
        }
        Entity hitEntity = entityHit.m_82443_();
        Entity owner = event.getProjectile().m_19749_();
        // SKIP_ENTITY lets the projectile pass through a friendly entity instead of hitting it.
        if (owner != null && areFriendly(owner, hitEntity)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // These helpers receive every living entity's tick, before the filter below.
        AutoTaskSwitching.onMaidTick(event);
        CombatPriorityGuard.onTick(event);
        RangedSpacingAI.onTick(event);
        CombatEvasionAI.onTick(event);
        LivingEntity entity = event.getEntity();
        // Only maids and wolves have their target dropped; players' targeting is not touched here.
        if (!(entity instanceof EntityMaid || entity instanceof Wolf)) {
            return;
        }
        if (!(entity instanceof Mob mob)) {
            return;
        }
        LivingEntity target = mob.m_5448_();
        // Clears a target that counts as friendly, e.g. a maid aiming at its owner or at the
        // owner's wolf.
        if (target != null && areFriendly(entity, target)) {
            mob.m_6710_(null);
        }
    }

    /**
     * Gives at most one amulet per player: it is gated by the config switch and by the
     * STARTER_GIVEN flag, which is set whether the stack went into the inventory or not.
     */
    private static void giveStarterAmulet(ServerPlayer player) {
        if (!MaidUpgradesConfig.starterAmulet()) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(STARTER_GIVEN)) {
            return;
        }
        ItemStack amulet = ModItems.RETURN_AMULET.get().m_7968_();
        // Starter amulets begin with three uses.
        ReturnAmuletItem.setRemainingUses(amulet, 3);
        // When m_36054_ on the inventory returns false, the stack goes to m_36176_ instead.
        if (!player.m_150109_().m_36054_(amulet)) {
            player.m_36176_(amulet, false);
        }
        data.m_128379_(STARTER_GIVEN, true);
    }

    /**
     * Re-checks the maid at respawn time, because between the death and the respawn it may have
     * been removed, put into home mode or given another owner.
     */
    private static void returnMaid(ServerPlayer player, EntityMaid originalMaid) {
        if (originalMaid == null || originalMaid.m_213877_() || originalMaid.isHomeModeEnable()) {
            return;
        }
        if (!player.m_20148_().equals(originalMaid.m_21805_())) {
            return;
        }
        ServerLevel level = (ServerLevel) player.m_9236_();
        EntityMaid targetMaid = originalMaid;
        if (originalMaid.m_9236_() != level) {
            // The teleporter skips the portal search: placeEntity repositions with false, and
            // getPortalInfo puts the maid at the player's position with zero velocity and zero yaw
            // and pitch.
            Entity transferred = originalMaid.changeDimension(level, new ITeleporter() {
                @Override
                public Entity placeEntity(Entity entity, ServerLevel from, ServerLevel to, float yaw,
                        Function<Boolean, Entity> repositionEntity) {
                    return repositionEntity.apply(false);
                }

                @Override
                public PortalInfo getPortalInfo(Entity entity, ServerLevel destination,
                        Function<ServerLevel, PortalInfo> defaultPortalInfo) {
                    return new PortalInfo(
                            player.m_20182_(),
                            Vec3.f_82478_,
                            0.0f,
                            0.0f);
                }
            });
            // Keeps the original reference if the transfer yields anything other than a maid.
            if (transferred instanceof EntityMaid transferredMaid) {
                targetMaid = transferredMaid;
            }
        }
        // Checked again on the instance that will actually be moved.
        if (targetMaid.isHomeModeEnable()) {
            return;
        }
        // When teleportToOwner returns false, the maid is placed one block over on both horizontal
        // axes at the player's height.
        if (!targetMaid.teleportToOwner(player)) {
            targetMaid.m_6021_(player.m_20185_() + 1.0D, player.m_20186_(), player.m_20189_() + 1.0D);
        }
        // Motion and target are reset so the maid arrives without momentum and without its
        // previous target.
        targetMaid.m_20256_(Vec3.f_82478_);
        targetMaid.m_6710_(null);
        LOADED_MAIDS.put(targetMaid.m_20148_(), targetMaid);
    }

    /**
     * Order: a causing projectile that has an owner gives that owner; any other non-null causing
     * entity is returned as is; failing that, an immediate projectile gives its owner, which may
     * be null; otherwise the immediate entity is returned.
     */
    private static Entity resolveAttacker(Entity causing, Entity immediate) {
        if (causing instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_();
        }
        if (causing != null) {
            return causing;
        }
        if (immediate instanceof Projectile projectile) {
            return projectile.m_19749_();
        }
        return immediate;
    }

    private static boolean isOwner(Player player, TamableAnimal animal) {
        // Unowned animals, whose m_21805_() is null, are never owned by anyone.
        return animal.m_21805_() != null && animal.m_21805_().equals(player.m_20148_());
    }

    /**
     * True only for two distinct non-null entities that share a non-null owner UUID and are each a
     * Player, EntityMaid or Wolf. Example: a player and their tamed wolf are friendly because the
     * player's own UUID equals the wolf's owner; a tamed cat of the same owner is not, being no
     * protected type; two players never are, since their UUIDs differ.
     */
    private static boolean areFriendly(Entity first, Entity second) {
        if (first == second || first == null || second == null) {
            return false;
        }
        UUID ownerA = companionOwner(first);
        UUID ownerB = companionOwner(second);
        if (ownerA == null || ownerB == null || !ownerA.equals(ownerB)) {
            return false;
        }
        return isProtectedCompanion(first) && isProtectedCompanion(second);
    }

    private static boolean isProtectedCompanion(Entity entity) {
        return entity instanceof Player || entity instanceof EntityMaid || entity instanceof Wolf;
    }

    /**
     * A player counts as its own owner, which puts players in the same group as their companions.
     */
    private static UUID companionOwner(Entity entity) {
        if (entity instanceof Player player) {
            return player.m_20148_();
        }
        if (entity instanceof TamableAnimal animal) {
            return animal.m_21805_();
        }
        return null;
    }
}
