/*
 * Keeps per-maid upgrade levels as integers in the maid's persistent data, under ROOT + type id +
 * "_level", and turns them into attribute modifiers. tryUpgrade checks the gate and m_21830_,
 * resyncs all modifiers, then spends experience to raise one level. serverTick does a full resync
 * once per maid, guarded by a flag stored in the data, and then runs regeneration. applyModifier
 * is where a level becomes a modifier: REGEN gets a stack of zero-amount markers, and every other
 * type gets one additive modifier scaled by level, after a one-time check of the attribute base.
 */
package com.obrera.maidupgrades.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.StatsSystemGate;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class MaidUpgradeService {
    private static final String ROOT = "MaidUpgrades_";
    private static final String MODIFIER_NAME_PREFIX = "Maid Upgrades: ";
    private static final String REGEN_TICK_KEY = "MaidUpgrades_regen_tick";
    /**
     * Set to 1 after the first full resync in serverTick; it lives in persistent data, so later
     * ticks skip the resync.
     */
    private static final String AUTO_SYNC_KEY = ROOT + "auto_sync_v2";
    /**
     * Tolerance for the base comparisons made during migration.
     */
    private static final double EPSILON = 1.0E-6;
    /**
     * Holds 1000 fixed ids, where index i marks regen level i + 1.
     */
    private static final UUID[] REGEN_MARKER_IDS = createRegenMarkerIds();

    private static Method getModifierMethod;
    private static Method getAmountMethod;
    private static boolean reflectionResolved;

    private MaidUpgradeService() {
    }

    public static void tryUpgrade(ServerPlayer player, EntityMaid maid, UpgradeType type) {
        // When the gate blocks, nothing is read or changed.
        if (StatsSystemGate.blockUpgrade()) {
            return;
        }

        // Returns without any change when maid.m_21830_(player) is false.
        if (!maid.m_21830_(player)) {
            return;
        }

        CompoundTag data = maid.getPersistentData();
        // Every type is resynced before the level is read, so all modifiers reflect the stored
        // levels before one of them is raised.
        syncAllModifiers(maid, data);

        String key = levelKey(type);
        int level = data.m_128451_(key);
        // At or above type.max nothing happens; FavorUpgradeService may have swapped max for the
        // length of this call.
        if (level >= type.max) {
            return;
        }

        // The cost is type.cost at the current level, so going from 2 to 3 costs type.cost(2); too
        // little experience aborts before any write.
        int cost = type.cost(level);
        if (maid.getExperience() < cost) {
            return;
        }

        // Sampled before the modifier changes, so the gain can be measured afterwards.
        float oldMax = maid.m_21233_();
        // The level is written before applyModifier, because applyModifier reads the new level
        // back from data.
        data.m_128405_(key, level + 1);
        maid.setExperience(maid.getExperience() - cost);
        applyModifier(maid, data, type);

        // The gain in m_21233_() is added to m_21223_(), capped at the new m_21233_(): going from
        // 20 to 24 with a current 15 yields 19.
        if (type == UpgradeType.HEALTH) {
            float missingHealthAdded = Math.max(0.0F, maid.m_21233_() - oldMax);
            maid.m_21153_(Math.min(maid.m_21233_(), maid.m_21223_() + missingHealthAdded));
        }
    }

    public static void serverTick(EntityMaid maid) {
        if (StatsSystemGate.blockServerTick(maid)) {
            return;
        }

        CompoundTag data = maid.getPersistentData();
        if (data.m_128451_(AUTO_SYNC_KEY) == 0) {
            syncAllModifiers(maid, data);
            data.m_128405_(AUTO_SYNC_KEY, 1);
        }

        tickRegeneration(maid, data);
    }

    /**
     * Counts ticks in REGEN_TICK_KEY and heals REGEN.amount × level on every 20th tick, while
     * m_21223_() is above 0 and below m_21233_(). In any other state the counter resets to 0, so a
     * pause restarts the full 20-tick wait. For example, level 3 with an amount of 0.5 heals 1.5
     * per cycle, capped at m_21233_().
     */
    private static void tickRegeneration(EntityMaid maid, CompoundTag data) {
        int level = data.m_128451_(levelKey(UpgradeType.REGEN));
        if (level <= 0 || maid.m_21223_() <= 0.0F || maid.m_21223_() >= maid.m_21233_()) {
            data.m_128405_(REGEN_TICK_KEY, 0);
            return;
        }

        int tick = data.m_128451_(REGEN_TICK_KEY) + 1;
        if (tick < 20) {
            data.m_128405_(REGEN_TICK_KEY, tick);
            return;
        }

        data.m_128405_(REGEN_TICK_KEY, 0);
        float heal = (float) (UpgradeType.REGEN.amount * level);
        maid.m_21153_(Math.min(maid.m_21233_(), maid.m_21223_() + heal));
    }

    /**
     * Applies each UpgradeType in turn; each type touches only its own attribute instance.
     */
    public static void syncAllModifiers(EntityMaid maid, CompoundTag data) {
        for (UpgradeType type : UpgradeType.values()) {
            applyModifier(maid, data, type);
        }
    }

    public static int getVisibleLevel(EntityMaid maid, UpgradeType type) {
        return UpgradeLevelMarkers.getVisibleLevel(maid, type);
    }

    private static void applyModifier(EntityMaid maid, CompoundTag data, UpgradeType type) {
        AttributeInstance instance = maid.m_21051_(type.attribute);
        if (instance == null) {
            return;
        }

        // REGEN's level is shown as a count of markers, not as an amount, so it returns before
        // migration and before the additive modifier.
        if (type == UpgradeType.REGEN) {
            applyRegenerationMarkers(instance, data.m_128451_(levelKey(type)));
            return;
        }

        // The base check runs before the modifier id is handled, so it sees the attribute as it
        // was loaded.
        migrateLegacyBaseIfNeeded(maid, data, type, instance);
        instance.m_22120_(type.modifierId);
        int level = data.m_128451_(levelKey(type));
        if (level <= 0) {
            return;
        }

        // Adds one ADDITION modifier whose amount is type.amount × level; for example, amount 2.0
        // at level 3 gives 6.0.
        instance.m_22125_(new AttributeModifier(
                type.modifierId,
                MODIFIER_NAME_PREFIX + type.id,
                type.amount * level,
                AttributeModifier.Operation.ADDITION
        ));
    }

    /**
     * Every regen id goes to m_22120_ first, then one zero-amount marker is added for each level,
     * so level 5 ends with markers 1 through 5.
     */
    private static void applyRegenerationMarkers(AttributeInstance instance, int level) {
        for (UUID markerId : REGEN_MARKER_IDS) {
            instance.m_22120_(markerId);
        }

        // Clamped so the loop never reads past the marker ids, one for each level up to the
        // favor-scaled cap of 1000.
        int safeLevel = Math.max(0, Math.min(REGEN_MARKER_IDS.length, level));
        for (int markerIndex = 0; markerIndex < safeLevel; markerIndex++) {
            instance.m_22125_(new AttributeModifier(
                    REGEN_MARKER_IDS[markerIndex],
                    "Maid Upgrades: regen marker " + (markerIndex + 1),
                    0.0,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * Runs at most once per type per maid, recorded under migratedKey. When a level exists and the
     * _init flag is set, a current base equal to _base + amount × level is taken to already
     * include the bonus. m_22100_ then sets the base back to _base, so the additive modifier is
     * not counted on top of it. For example, with _base 10, amount 2 and level 3, a current base
     * of 16 is set back to 10.
     */
    private static void migrateLegacyBaseIfNeeded(
            EntityMaid maid,
            CompoundTag data,
            UpgradeType type,
            AttributeInstance instance
    ) {
        String migratedKey = ROOT + type.id + "_modifier_migrated";
        if (data.m_128451_(migratedKey) != 0) {
            return;
        }

        int level = data.m_128451_(levelKey(type));
        String initKey = ROOT + type.id + "_init";
        String baseKey = ROOT + type.id + "_base";
        if (level > 0 && data.m_128451_(initKey) != 0) {
            double legacyBase = data.m_128459_(baseKey);
            double currentBase = instance.m_22115_();
            if (approximatelyEqual(currentBase, legacyBase + type.amount * level)) {
                double expectedFavorabilityBase = expectedFavorabilityBase(maid, type);
                // Skips the reset when the current base also matches the favorability base but
                // _base does not. For example, ATTACK at tier 1 with a current base of 3.0, _base
                // 1.0, amount 2.0 and level 1 stays at 3.0.
                boolean handlingReducedCurrentBase = !Double.isNaN(expectedFavorabilityBase)
                        && approximatelyEqual(currentBase, expectedFavorabilityBase)
                        && !approximatelyEqual(legacyBase, expectedFavorabilityBase);
                if (!handlingReducedCurrentBase) {
                    instance.m_22100_(legacyBase);
                }
            }
        }

        // The flag is set even when nothing was reset, so the check never runs again for this
        // type.
        data.m_128405_(migratedKey, 1);
    }

    /**
     * Returns NaN for every type other than ATTACK and HEALTH, which turns off the skip in
     * migration. Favorability maps to tiers at the thresholds 64, 192 and 384. For example, 200
     * falls in tier 2, giving 4.0 for ATTACK or 40.0 for HEALTH. HEALTH gets 20.0 more when
     * isStruckByLightning() is true.
     */
    private static double expectedFavorabilityBase(EntityMaid maid, UpgradeType type) {
        if (type != UpgradeType.ATTACK && type != UpgradeType.HEALTH) {
            return Double.NaN;
        }

        int favorability = maid.getFavorability();
        int tier;
        if (favorability < 64) {
            tier = 0;
        } else if (favorability < 192) {
            tier = 1;
        } else if (favorability < 384) {
            tier = 2;
        } else {
            tier = 3;
        }

        if (type == UpgradeType.ATTACK) {
            return switch (tier) {
                case 1 -> 3.0;
                case 2 -> 4.0;
                case 3 -> 6.0;
                default -> 2.0;
            };
        }

        double health = switch (tier) {
            case 1 -> 30.0;
            case 2 -> 40.0;
            case 3 -> 80.0;
            default -> 20.0;
        };
        if (maid.isStruckByLightning()) {
            health += 20.0;
        }
        return health;
    }

    private static Object findModifier(AttributeInstance instance, UUID id) {
        resolveReflection(instance);
        if (getModifierMethod == null) {
            return null;
        }
        try {
            return getModifierMethod.invoke(instance, id);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static double readModifierAmount(Object modifier) {
        resolveReflectionFromModifier(modifier);
        if (getAmountMethod == null) {
            return Double.NaN;
        }
        try {
            return ((Number) getAmountMethod.invoke(modifier)).doubleValue();
        } catch (ReflectiveOperationException ignored) {
            return Double.NaN;
        }
    }

    private static synchronized void resolveReflection(AttributeInstance instance) {
        if (reflectionResolved) {
            return;
        }

        for (Method method : instance.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || params[0] != UUID.class) {
                continue;
            }
            if (!AttributeModifier.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            getModifierMethod = method;
            break;
        }
        reflectionResolved = true;
    }

    private static synchronized void resolveReflectionFromModifier(Object modifier) {
        if (getAmountMethod != null || modifier == null) {
            return;
        }

        for (Method method : modifier.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            if (method.getReturnType() == double.class || method.getReturnType() == Double.class) {
                getAmountMethod = method;
                break;
            }
        }
    }

    /**
     * Builds name-based UUIDs for regen levels 1..1000, the same on every run.
     */
    private static UUID[] createRegenMarkerIds() {
        UUID[] ids = new UUID[1000];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = UUID.nameUUIDFromBytes(("maid_upgrades:regen_level:" + (i + 1))
                    .getBytes(StandardCharsets.UTF_8));
        }
        return ids;
    }

    private static String levelKey(UpgradeType type) {
        return ROOT + type.id + "_level";
    }

    /**
     * Values whose absolute difference is below EPSILON (1e-6) count as equal.
     */
    private static boolean approximatelyEqual(double left, double right) {
        return Math.abs(left - right) < EPSILON;
    }
}
