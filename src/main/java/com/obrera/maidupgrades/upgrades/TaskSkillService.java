/*
 * Tracks a skill level and experience value per maid and per supported task, stored in the maid's
 * persistent entity data and mirrored to a properties file in the config directory keyed by the
 * maid's UUID. serverTick is the driver: on its first call for a maid it restores archived values,
 * then every 20 calls it diffs two inventory snapshots and turns relevant produced, consumed or
 * damaged items into experience plus random bonus items or durability repairs. Combat tasks get no
 * inventory experience; their experience comes from grantCombatHit and grantCombatKill, and the
 * tick only applies equipment savings. addExperience is the single place levels rise, and each
 * level-up saves the archive, spawns particles and syncs the owner.
 */
package com.obrera.maidupgrades.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.TaskSkillConfig;
import com.obrera.maidupgrades.upgrades.network.TaskSkillNetwork;
import com.obrera.maidupgrades.upgrades.network.TaskSkillSyncPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Static-only holder; the shared maps use weak keys, so entries for unloaded or dead entities can
 * be collected without explicit removal.
 */
public final class TaskSkillService {
    public static final int MAX_LEVEL = 10;

    /**
     * serverTick does real work once per this many calls, so each inventory diff covers roughly
     * this window of activity.
     */
    private static final int POLL_TICKS = 20;
    /**
     * Set once restore or defaults have run; restoreFromArchive checks it so archived values are
     * applied to a maid only once and never overwrite live data.
     */
    private static final String INIT_KEY = "MaidUpgrades_task_skills_initialized";
    /**
     * Full entity-data key is this prefix plus the task id passed through safe().
     */
    private static final String LEVEL_PREFIX = "MaidUpgrades_task_level_";
    private static final String XP_PREFIX = "MaidUpgrades_task_xp_";
    /**
     * One file shared by all maids; each maid contributes a level and an xp entry per supported
     * task path.
     */
    private static final Path ARCHIVE_PATH =
            FMLPaths.CONFIGDIR.get().resolve("maid_upgrades_task_skills.properties");

    /**
     * Category sets hold task paths without namespace; they decide experience rates and which
     * bonuses apply. The four sets share no entries.
     */
    private static final Set<String> COMBAT = Set.of(
            "attack", "ranged_attack", "crossbow_attack", "danmaku_attack", "trident_attack");
    private static final Set<String> FARM = Set.of("farm", "sugar_cane", "melon", "cocoa");
    private static final Set<String> GATHER = Set.of(
            "honey", "grass", "snow", "shears", "milk", "torch", "fishing", "extinguishing");
    private static final Set<String> CARE = Set.of("feed", "feed_animal");
    private static final Set<String> SUPPORTED;

    /**
     * Per-maid polling state for serverTick: tick counter, restore flag, last task and last
     * inventory snapshot.
     */
    private static final Map<EntityMaid, TrackState> TRACKING = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Target to the maid that last hit it, written by rememberMaidKiller and removed by
     * consumeMaidKiller.
     */
    private static final Map<LivingEntity, EntityMaid> LAST_MAID_KILLER = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Wall-clock millisecond of the last hit that gave experience, used to throttle
     * grantCombatHit.
     */
    private static final Map<EntityMaid, Long> LAST_COMBAT_HIT_XP = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Properties ARCHIVE = new Properties();
    /**
     * Set before the file is read, so a missing or unreadable file leaves ARCHIVE empty and the
     * read is not attempted again.
     */
    private static boolean archiveLoaded;

    static {
        Set<String> supported = new HashSet<String>();
        supported.addAll(COMBAT);
        supported.addAll(FARM);
        supported.addAll(GATHER);
        supported.addAll(CARE);
        SUPPORTED = Collections.unmodifiableSet(supported);
    }

    private TaskSkillService() {
    }

    /**
     * Any failure while reading the task yields the idle id, which is not in SUPPORTED, so such a
     * maid earns nothing.
     */
    public static String currentTaskId(EntityMaid maid) {
        try {
            return maid.getTask().getUid().toString();
        } catch (Throwable ignored) {
            return "touhou_little_maid:idle";
        }
    }

    /**
     * Strips the namespace, e.g. "touhou_little_maid:farm" gives "farm"; an id without a colon is
     * returned whole.
     */
    public static String taskPath(String taskId) {
        int separator = taskId.indexOf(':');
        return separator >= 0 ? taskId.substring(separator + 1) : taskId;
    }

    /**
     * Requires the exact touhou_little_maid namespace, so a task from another namespace with a
     * matching path is not supported; null is rejected.
     */
    public static boolean isSupported(String taskId) {
        if (!TaskSkillConfig.isEnabled()) return false;
        return taskId != null && taskId.startsWith("touhou_little_maid:") && SUPPORTED.contains(taskPath(taskId));
    }

    public static boolean isCombat(String taskId) {
        if (!TaskSkillConfig.isEnabled()) return false;
        return isSupported(taskId) && COMBAT.contains(taskPath(taskId));
    }

    /**
     * Unsupported tasks read as 0. A missing key reads as 1, and the stored value is clamped to
     * 1..config max, so a level stored above a later lowered maximum reads as that maximum.
     */
    public static int getLevel(EntityMaid maid, String taskId) {
        if (!isSupported(taskId)) return 0;
        CompoundTag data = maid.getPersistentData();
        String key = levelKey(taskId);
        return clamp(data.m_128441_(key) ? data.m_128451_(key) : 1, 1, TaskSkillConfig.getMaxLevel());
    }

    /**
     * Negative stored values read as 0; a missing key reads as whatever the tag returns for it,
     * floored at 0.
     */
    public static int getXp(EntityMaid maid, String taskId) {
        if (!isSupported(taskId)) return 0;
        return Math.max(0, maid.getPersistentData().m_128451_(xpKey(taskId)));
    }

    public static int neededForNext(int level) {
        return TaskSkillConfig.neededForNext(level);
    }

    /**
     * Runs only on the server side. The restore must come before ensureDefaults: ensureDefaults
     * sets INIT_KEY, after which restoreFromArchive would return without reading the archive.
     */
    public static void serverTick(EntityMaid maid) {
        if (maid.m_9236_() == null || maid.m_9236_().f_46443_) return;
        TrackState state = TRACKING.computeIfAbsent(maid, ignored -> new TrackState());
        if (!state.restored) {
            restoreFromArchive(maid);
            ensureDefaults(maid);
            state.restored = true;
        }

        state.ticks++;
        if (state.ticks < POLL_TICKS) return;
        state.ticks = 0;

        String taskId = currentTaskId(maid);
        IItemHandler inventory;
        try {
            // If the inventory can't be fetched the poll is skipped; the counter is already reset,
            // so the next attempt is 20 calls later.
            inventory = maid.getAvailableInv(false);
        } catch (Throwable ignored) {
            return;
        }
        InventorySnapshot current = InventorySnapshot.capture(inventory);
        // Rebaselines without granting anything on the first poll, after a task change, or while
        // the GUI is open or the maid sits, so items moved by a player or left over from another
        // task are not counted as work.
        if (!taskId.equals(state.taskId) || state.snapshot == null || maid.guiOpening || maid.isMaidInSittingPose()) {
            state.taskId = taskId;
            state.snapshot = current;
            return;
        }
        // Unsupported tasks still refresh the snapshot so a later diff covers only the latest
        // window.
        if (!isSupported(taskId)) {
            state.snapshot = current;
            return;
        }

        WorkDelta work = WorkDelta.between(state.snapshot, current, taskId);
        // Combat tasks only get equipment savings here; their experience comes from hits and
        // kills.
        if (isCombat(taskId)) {
            if (work.hasWork()) {
                applyCombatEquipmentBenefits(maid, inventory, taskId, work);
                // Recaptured after bonuses so inserted bonus items and repaired durability are not
                // seen as new work on the next poll.
                current = InventorySnapshot.capture(inventory);
            }
        } else if (work.hasWork()) {
            // Units are capped to 1..5. Example: 4 wheat produced and 1 seed consumed give
            // min(3,4)+min(2,1)=4 units, so a farm task gets 3*4=12 experience before config
            // scaling; the maximum is 15 for farm and 10 for other categories.
            int actionUnits = Math.min(5, Math.max(1, work.actionUnits()));
            addExperience(maid, taskId, (category(taskId) == Category.FARM ? 3 : 2) * actionUnits);
            applyWorkBenefits(maid, inventory, taskId, work);
            current = InventorySnapshot.capture(inventory);
        }
        state.snapshot = current;
    }

    public static void rememberMaidKiller(LivingEntity target, EntityMaid maid) {
        LAST_MAID_KILLER.put(target, maid);
    }

    /**
     * Removing the entry means a target yields its killer at most once.
     */
    public static EntityMaid consumeMaidKiller(LivingEntity target) {
        return LAST_MAID_KILLER.remove(target);
    }

    /**
     * Hits less than 450 ms apart after the last rewarded one give nothing; hits at 0, 300 and 500
     * ms reward at 0 and 500.
     */
    public static void grantCombatHit(EntityMaid maid) {
        String taskId = currentTaskId(maid);
        if (!isCombat(taskId)) return;
        long now = System.currentTimeMillis();
        long last = LAST_COMBAT_HIT_XP.getOrDefault(maid, 0L);
        if (now - last < 450L) return;
        LAST_COMBAT_HIT_XP.put(maid, now);
        addExperience(maid, taskId, 1);
    }

    public static void grantCombatKill(EntityMaid maid, LivingEntity target) {
        String taskId = currentTaskId(maid);
        if (!isCombat(taskId)) return;
        // Difficulty is the target's m_21233_() value divided by 5, rounded and clamped to 1..12;
        // a value of 20 gives 4 and 10 experience, a value of 100 clamps to 12 and gives 18.
        int difficulty = Math.min(12, Math.max(1, Math.round(target.m_21233_() / 5.0F)));
        addExperience(maid, taskId, 6 + difficulty);
    }

    /**
     * Config scaling is applied first, so an amount that scales to 0 or below is dropped. Leftover
     * experience carries through several level-ups in one call; e.g. at level 2 with 5 stored,
     * adding 30 where the next two thresholds are 20 and 25 gives level 3 with 15 left.
     */
    public static void addExperience(EntityMaid maid, String taskId, int amount) {
        amount = TaskSkillConfig.scaleExperience(amount);
        if (amount <= 0 || !isSupported(taskId)) return;
        CompoundTag data = maid.getPersistentData();
        int level = getLevel(maid, taskId);
        // At the cap, experience is kept at 0 and nothing else happens.
        if (level >= TaskSkillConfig.getMaxLevel()) {
            data.m_128405_(xpKey(taskId), 0);
            return;
        }
        int xp = getXp(maid, taskId) + amount;
        boolean leveledUp = false;
        while (level < TaskSkillConfig.getMaxLevel()) {
            int needed = neededForNext(level);
            if (xp < needed) break;
            xp -= needed;
            level++;
            leveledUp = true;
        }
        // Leftover experience is discarded on reaching the cap so the stored value matches the
        // capped state.
        if (level >= TaskSkillConfig.getMaxLevel()) xp = 0;

        data.m_128405_(levelKey(taskId), level);
        data.m_128405_(xpKey(taskId), xp);
        data.m_128379_(INIT_KEY, true);
        // The archive is written only on level-up, so experience gained between level-ups is held
        // in entity data until the next level-up or saveOnDeath.
        if (leveledUp) {
            saveArchive(maid);
            spawnLevelFirework(maid, taskId);
            syncToOwner(maid, taskId);
        }
    }

    /**
     * Fills any missing keys, then writes every supported task to the archive so a maid with the
     * same UUID can later restore these values.
     */
    public static void saveOnDeath(EntityMaid maid) {
        ensureDefaults(maid);
        saveArchive(maid);
    }

    /**
     * For an unsupported current task every number sent is 0, including the next-level
     * requirement.
     */
    public static void sendSync(ServerPlayer player, EntityMaid maid) {
        String taskId = currentTaskId(maid);
        int level = isSupported(taskId) ? getLevel(maid, taskId) : 0;
        int xp = isSupported(taskId) ? getXp(maid, taskId) : 0;
        int needed = level > 0 ? neededForNext(level) : 0;
        TaskSkillNetwork.sendTo(player, new TaskSkillSyncPacket(maid.m_19879_(), taskId, level, xp, needed));
    }

    private static void syncToOwner(EntityMaid maid, String taskId) {
        // Nothing is sent, and no chat message appears, unless the owner is a server-side player.
        if (!(maid.m_269323_() instanceof ServerPlayer owner)) return;
        int level = getLevel(maid, taskId);
        int xp = getXp(maid, taskId);
        TaskSkillNetwork.sendTo(owner, new TaskSkillSyncPacket(maid.m_19879_(), taskId, level, xp, neededForNext(level)));
        owner.m_213846_(Component.m_237110_(
                "message.maid_upgrades.task_level_up", maid.m_5446_(), maid.getTask().getName(), level));
    }

    /**
     * Both chances use the same resource-save scaling but are rolled independently: at most one
     * consumed item type is returned, picked uniformly at random, and at most one durability point
     * is restored.
     */
    private static void applyCombatEquipmentBenefits(
            EntityMaid maid, IItemHandler inventory, String taskId, WorkDelta work) {
        int level = getLevel(maid, taskId);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double itemSave = TaskBonusScaling.resourceSaveDecimal(level);
        double durabilitySave = TaskBonusScaling.resourceSaveDecimal(level);

        if (!work.consumed.isEmpty() && random.nextDouble() < itemSave) {
            ItemDelta saved = work.consumed.get(random.nextInt(work.consumed.size()));
            ItemHandlerHelper.insertItemStacked(inventory, saved.sample.m_255036_(1), false);
        }
        if (work.durabilityDamage > 0 && random.nextDouble() < durabilitySave) {
            restoreOneDurability(inventory, work.damagedItemId);
        }
    }

    /**
     * Output bonuses exist only for FARM and GATHER; CARE only gets item saving. Each list stops
     * at its first success, so with an output chance of 0.2 and two produced entries the chance of
     * any bonus is 1-0.8*0.8=0.36.
     */
    private static void applyWorkBenefits(EntityMaid maid, IItemHandler inventory, String taskId, WorkDelta work) {
        int level = getLevel(maid, taskId);
        Category category = category(taskId);
        double output = switch (category) {
            case FARM -> TaskBonusScaling.farmOutputDecimal(level);
            case GATHER -> TaskBonusScaling.gatherOutputDecimal(level);
            default -> 0.0;
        };
        double itemSave = switch (category) {
            case FARM, CARE -> TaskBonusScaling.resourceSaveDecimal(level);
            case GATHER -> TaskBonusScaling.resourceSaveDecimal(level);
            default -> 0.0;
        };
        double durabilitySave = TaskBonusScaling.resourceSaveDecimal(level);
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // At most one bonus item per list: the first entry that wins the roll
        if (output > 0 && !work.produced.isEmpty()) {
            // Entries come from a HashSet iteration, so which entry is tried first is not fixed.
            for (ItemDelta produced : work.produced) {
                if (random.nextDouble() < output) {
                    // The bonus item is built from the sample stack and stacked into existing
                    // slots where the handler allows.
                    ItemHandlerHelper.insertItemStacked(inventory, produced.sample.m_255036_(1), false);
                    break;
                }
            }
        }
        if (itemSave > 0 && !work.consumed.isEmpty()) {
            for (ItemDelta consumed : work.consumed) {
                if (random.nextDouble() < itemSave) {
                    ItemHandlerHelper.insertItemStacked(inventory, consumed.sample.m_255036_(1), false);
                    break;
                }
            }
        }
        if (work.durabilityDamage > 0 && random.nextDouble() < durabilitySave) {
            restoreOneDurability(inventory, work.damagedItemId);
        }
    }

    /**
     * Only modifiable handlers can be repaired. The first slot in order holding a damaged stack of
     * that id is replaced by a copy with its damage lowered by one, floored at 0; if no slot
     * matches, nothing changes.
     */
    private static void restoreOneDurability(IItemHandler inventory, String damagedItemId) {
        if (!(inventory instanceof IItemHandlerModifiable modifiable) || damagedItemId == null) return;
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (stack.m_41619_() || stack.m_41773_() <= 0) continue;
            if (!damagedItemId.equals(itemId(stack.m_41720_()))) continue;
            ItemStack repaired = stack.m_41777_();
            repaired.m_41721_(Math.max(0, repaired.m_41773_() - 1));
            modifiable.setStackInSlot(i, repaired);
            return;
        }
    }

    /**
     * Does nothing when the config disables it or the level is not a server level. Effects are
     * centred 2.25 blocks above the maid: a sound, one dust burst of 24 per task color, three
     * further particle bursts, and a second sound.
     */
    private static void spawnLevelFirework(EntityMaid maid, String taskId) {
        if (!TaskSkillConfig.levelUpFireworks()) return;
        if (!(maid.m_9236_() instanceof ServerLevel level)) return;
        float[][] colors = colorsFor(taskId);
        double x = maid.m_20185_();
        double y = maid.m_20186_() + 2.25D;
        double z = maid.m_20189_();
        level.m_6263_(null, x, y, z, SoundEvents.f_11932_, maid.m_5720_(), 0.85F, 1.18F);
        for (float[] color : colors) {
            level.m_8767_(new DustParticleOptions(new Vector3f(color[0], color[1], color[2]), 1.25F),
                    x, y, z, 24, 0.72D, 0.55D, 0.72D, 0.12D);
        }
        level.m_8767_(ParticleTypes.f_123815_, x, y, z, 26, 0.85D, 0.65D, 0.85D, 0.18D);
        level.m_8767_(ParticleTypes.f_123747_, x, y, z, 2, 0.18D, 0.18D, 0.18D, 0.0D);
        level.m_8767_(ParticleTypes.f_123796_, x, y, z, 8, 0.55D, 0.35D, 0.55D, 0.06D);
        level.m_6263_(null, x, y, z, SoundEvents.f_11928_, maid.m_5720_(), 1.1F, 1.0F);
    }

    /**
     * Each supported path has its own color pair; any other path falls back to the default pair.
     */
    private static float[][] colorsFor(String taskId) {
        return switch (taskPath(taskId)) {
            case "attack" -> pair(0xE53935, 0xFF8A65);
            case "ranged_attack" -> pair(0x43A047, 0xC0CA33);
            case "crossbow_attack" -> pair(0x6D4C41, 0xFFB300);
            case "danmaku_attack" -> pair(0x8E24AA, 0xEC407A);
            case "trident_attack" -> pair(0x00838F, 0x29B6F6);
            case "farm" -> pair(0x2E7D32, 0xFDD835);
            case "sugar_cane" -> pair(0x66BB6A, 0xDCE775);
            case "melon" -> pair(0x43A047, 0xEF5350);
            case "cocoa" -> pair(0x795548, 0xD7A86E);
            case "honey" -> pair(0xFFB300, 0xFFF176);
            case "grass" -> pair(0x7CB342, 0x26A69A);
            case "snow" -> pair(0xE3F2FD, 0x64B5F6);
            case "shears" -> pair(0xB0BEC5, 0xCE93D8);
            case "milk" -> pair(0xFFFFFF, 0x90CAF9);
            case "torch" -> pair(0xFF6F00, 0xFFEE58);
            case "fishing" -> pair(0x1976D2, 0x26C6DA);
            case "extinguishing" -> pair(0xD32F2F, 0x42A5F5);
            case "feed" -> pair(0xF06292, 0xFFCC80);
            case "feed_animal" -> pair(0xAB47BC, 0x81C784);
            default -> pair(0xFFFFFF, 0xBDBDBD);
        };
    }

    private static float[][] pair(int first, int second) {
        return new float[][]{rgb(first), rgb(second)};
    }

    /**
     * Splits a 0xRRGGBB integer into three 0..1 floats; e.g. 0x0080FF gives 0.0, 128/255≈0.502 and
     * 1.0.
     */
    private static float[] rgb(int value) {
        return new float[]{
                ((value >> 16) & 0xFF) / 255.0F,
                ((value >> 8) & 0xFF) / 255.0F,
                (value & 0xFF) / 255.0F
        };
    }

    /**
     * Writes level 1 and experience 0 only where a key is missing, so restored or earned values
     * are left as they are.
     */
    private static void ensureDefaults(EntityMaid maid) {
        CompoundTag data = maid.getPersistentData();
        for (String path : SUPPORTED) {
            String taskId = "touhou_little_maid:" + path;
            if (!data.m_128441_(levelKey(taskId))) data.m_128405_(levelKey(taskId), 1);
            if (!data.m_128441_(xpKey(taskId))) data.m_128405_(xpKey(taskId), 0);
        }
        data.m_128379_(INIT_KEY, true);
    }

    /**
     * Shares the class lock with saveArchive because both touch ARCHIVE. Entries missing from the
     * archive restore as level 1 and experience 0; unreadable numbers fall back the same way
     * through readInt.
     */
    private static synchronized void restoreFromArchive(EntityMaid maid) {
        CompoundTag data = maid.getPersistentData();
        if (data.m_128471_(INIT_KEY)) return;
        loadArchive();
        // Archive entries are keyed by the maid's own UUID
        String maidId = maid.m_20148_().toString();
        for (String path : SUPPORTED) {
            String taskId = "touhou_little_maid:" + path;
            int level = readInt(ARCHIVE, archiveKey(maidId, path, "level"), 1);
            int xp = readInt(ARCHIVE, archiveKey(maidId, path, "xp"), 0);
            data.m_128405_(levelKey(taskId), clamp(level, 1, TaskSkillConfig.getMaxLevel()));
            data.m_128405_(xpKey(taskId), Math.max(0, xp));
        }
        data.m_128379_(INIT_KEY, true);
    }

    /**
     * Writes every supported task for this maid into the shared properties, then stores the whole
     * file to a .tmp sibling and moves it over the archive. If the atomic move fails, a plain
     * replacing move is tried. I/O errors are only logged; the values stay in memory and are
     * written again by the next save.
     */
    private static synchronized void saveArchive(EntityMaid maid) {
        if (!TaskSkillConfig.isEnabled()) return;
        loadArchive();
        String maidId = maid.m_20148_().toString();
        for (String path : SUPPORTED) {
            String taskId = "touhou_little_maid:" + path;
            ARCHIVE.setProperty(archiveKey(maidId, path, "level"), Integer.toString(getLevel(maid, taskId)));
            ARCHIVE.setProperty(archiveKey(maidId, path, "xp"), Integer.toString(getXp(maid, taskId)));
        }
        Path temp = ARCHIVE_PATH.resolveSibling(ARCHIVE_PATH.getFileName() + ".tmp");
        try {
            Files.createDirectories(ARCHIVE_PATH.getParent());
            try (OutputStream stream = Files.newOutputStream(temp)) {
                ARCHIVE.store(stream, "Touhou Little Maid Upgrades - permanent task levels");
            }
            try {
                Files.move(temp, ARCHIVE_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(temp, ARCHIVE_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            System.err.println("[maid_upgrades] Could not save task skill archive: " + exception.getMessage());
        }
    }

    /**
     * Not synchronized itself; it is called only from the two synchronized methods.
     */
    private static void loadArchive() {
        if (archiveLoaded) return;
        archiveLoaded = true;
        if (!Files.exists(ARCHIVE_PATH)) return;
        try (InputStream stream = Files.newInputStream(ARCHIVE_PATH)) {
            ARCHIVE.load(stream);
        } catch (IOException exception) {
            System.err.println("[maid_upgrades] Could not read task skill archive: " + exception.getMessage());
        }
    }

    /**
     * A missing key parses the fallback's own string; a malformed value returns the fallback.
     */
    private static int readInt(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Produces keys such as "<maid-uuid>.farm.level".
     */
    private static String archiveKey(String maidId, String path, String suffix) {
        return maidId + "." + path + "." + suffix;
    }

    private static String levelKey(String taskId) {
        return LEVEL_PREFIX + safe(taskId);
    }

    private static String xpKey(String taskId) {
        return XP_PREFIX + safe(taskId);
    }

    /**
     * Replaces every character outside letters, digits, underscore, dot and hyphen;
     * "touhou_little_maid:farm" becomes "touhou_little_maid_farm".
     */
    private static String safe(String value) {
        return value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * Unsupported paths map to NONE, which gets no output or item-save bonus.
     */
    private static Category category(String taskId) {
        String path = taskPath(taskId);
        if (COMBAT.contains(path)) return Category.COMBAT;
        if (FARM.contains(path)) return Category.FARM;
        if (GATHER.contains(path)) return Category.GATHER;
        if (CARE.contains(path)) return Category.CARE;
        return Category.NONE;
    }

    /**
     * Matching is by substring of the item path, so items from any namespace whose names contain
     * these words count. Fishing counts every increase; tasks not listed never count produced
     * items.
     */
    private static boolean relevantProduced(String taskId, String itemId) {
        String task = taskPath(taskId);
        String item = itemPath(itemId);
        return switch (task) {
            case "farm" -> likelyCrop(item);
            case "sugar_cane" -> item.contains("sugar_cane");
            case "melon" -> item.contains("melon");
            case "cocoa" -> item.contains("cocoa");
            case "honey" -> item.contains("honey");
            case "grass" -> item.contains("seed") || item.contains("flower") || item.contains("grass")
                    || item.contains("fern") || item.contains("sapling");
            case "snow" -> item.contains("snow");
            case "shears" -> item.contains("wool");
            case "milk" -> item.contains("milk");
            case "fishing" -> true;
            default -> false;
        };
    }

    /**
     * Feeding tasks count every decrease; for milk only an item path exactly equal to "bucket"
     * counts.
     */
    private static boolean relevantConsumed(String taskId, String itemId) {
        String task = taskPath(taskId);
        String item = itemPath(itemId);
        return switch (task) {
            case "ranged_attack" -> item.contains("arrow");
            case "crossbow_attack" -> item.contains("arrow") || item.contains("firework_rocket");
            case "farm" -> likelyCrop(item) || item.contains("seed");
            case "sugar_cane" -> item.contains("sugar_cane");
            case "cocoa" -> item.contains("cocoa");
            case "honey" -> item.contains("glass_bottle");
            case "milk" -> item.equals("bucket");
            case "torch" -> item.contains("torch");
            case "feed", "feed_animal" -> true;
            default -> false;
        };
    }

    /**
     * Substring tests: "axe" also matches any path containing it, and ranged_attack excludes
     * crossbow because "crossbow" contains "bow".
     */
    private static boolean relevantDamage(String taskId, String itemId) {
        String task = taskPath(taskId);
        String item = itemPath(itemId);
        return switch (task) {
            case "attack" -> item.contains("sword") || item.contains("axe") || item.contains("knife")
                    || item.contains("spear") || item.contains("weapon");
            case "ranged_attack" -> item.contains("bow") && !item.contains("crossbow");
            case "crossbow_attack" -> item.contains("crossbow");
            case "danmaku_attack" -> item.contains("gohei");
            case "trident_attack" -> item.contains("trident");
            case "melon", "grass" -> item.contains("axe") || item.contains("hoe") || item.contains("shears");
            case "honey", "shears" -> item.contains("shears");
            case "snow" -> item.contains("shovel");
            case "fishing" -> item.contains("fishing_rod");
            case "extinguishing" -> item.contains("extinguisher") || item.contains("extinguish");
            default -> false;
        };
    }

    /**
     * Used for both farm output and farm consumption, so seeds count when gained and when planted.
     */
    private static boolean likelyCrop(String item) {
        return item.contains("seed") || item.contains("wheat") || item.contains("carrot")
                || item.contains("potato") || item.contains("beetroot") || item.contains("wart")
                || item.contains("rice") || item.contains("tomato") || item.contains("corn")
                || item.contains("cabbage") || item.contains("onion") || item.contains("crop");
    }

    private static String itemPath(String itemId) {
        int separator = itemId.indexOf(':');
        return separator >= 0 ? itemId.substring(separator + 1) : itemId;
    }

    /**
     * An item with no registry key is reported as "minecraft:air".
     */
    private static String itemId(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? "minecraft:air" : id.toString();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private enum Category { COMBAT, FARM, GATHER, CARE, NONE }

    /**
     * taskId starts empty and snapshot null, so the first poll always rebaselines.
     */
    private static final class TrackState {
        public int ticks;
        public boolean restored;
        public String taskId = "";
        public InventorySnapshot snapshot;
    }

    /**
     * Sums counts per item id across all slots; the sample is built from the first non-empty stack
     * of each id found in slot order.
     */
    private static final class InventorySnapshot {
        public final Map<String, ItemData> items = new HashMap<String, ItemData>();

        public static InventorySnapshot capture(IItemHandler inventory) {
            InventorySnapshot snapshot = new InventorySnapshot();
            for (int i = 0; i < inventory.getSlots(); i++) {
                ItemStack stack = inventory.getStackInSlot(i);
                if (stack == null || stack.m_41619_()) continue;
                String id = itemId(stack.m_41720_());
                ItemData data = snapshot.items.computeIfAbsent(id, ignored -> new ItemData(stack.m_41777_()));
                data.count += stack.m_41613_();
                // Damage is summed only for stacks passing the m_41763_() check, so an id's total
                // damage can rise even if only one of its stacks was used.
                if (stack.m_41763_()) data.damage += stack.m_41773_();
            }
            return snapshot;
        }
    }

    private static final class ItemData {
        public final ItemStack sample;
        public int count;
        public int damage;

        public ItemData(ItemStack sample) {
            this.sample = sample;
        }
    }

    /**
     * amount is always positive: gain for produced entries, loss for consumed ones.
     */
    private static final class ItemDelta {
        public final String itemId;
        public final int amount;
        public final ItemStack sample;

        public ItemDelta(String itemId, int amount, ItemStack sample) {
            this.itemId = itemId;
            this.amount = amount;
            this.sample = sample;
        }
    }

    /**
     * damagedItemId ends as the last id in iteration order whose damage rose, while
     * durabilityDamage sums the rise over all relevant ids.
     */
    private static final class WorkDelta {
        public final List<ItemDelta> produced = new ArrayList<ItemDelta>();
        public final List<ItemDelta> consumed = new ArrayList<ItemDelta>();
        public int durabilityDamage;
        public String damagedItemId;

        /**
         * Uses the union of ids so items that first appear or vanish entirely are counted. A
         * positive diff means the id is present in the after snapshot and a negative one that it
         * was present before, so the sample read in each branch exists. Per id, a count change can
         * be produced or consumed but not both, while damage is checked separately.
         */
        public static WorkDelta between(InventorySnapshot before, InventorySnapshot after, String taskId) {
            WorkDelta delta = new WorkDelta();
            Set<String> ids = new HashSet<String>(before.items.keySet());
            ids.addAll(after.items.keySet());
            for (String id : ids) {
                ItemData oldData = before.items.get(id);
                ItemData newData = after.items.get(id);
                int oldCount = oldData == null ? 0 : oldData.count;
                int newCount = newData == null ? 0 : newData.count;
                int diff = newCount - oldCount;
                if (diff > 0 && relevantProduced(taskId, id)) {
                    delta.produced.add(new ItemDelta(id, diff, newData.sample));
                } else if (diff < 0 && relevantConsumed(taskId, id)) {
                    delta.consumed.add(new ItemDelta(id, -diff, oldData.sample));
                }

                int oldDamage = oldData == null ? 0 : oldData.damage;
                int newDamage = newData == null ? 0 : newData.damage;
                if (newDamage > oldDamage && relevantDamage(taskId, id)) {
                    delta.durabilityDamage += newDamage - oldDamage;
                    delta.damagedItemId = id;
                }
            }
            return delta;
        }

        public boolean hasWork() {
            return !produced.isEmpty() || !consumed.isEmpty() || durabilityDamage > 0;
        }

        /**
         * A damage rise counts as one unit; each produced entry adds up to 3 and each consumed
         * entry up to 2.
         */
        public int actionUnits() {
            int units = durabilityDamage > 0 ? 1 : 0;
            for (ItemDelta value : produced) units += Math.min(3, value.amount);
            for (ItemDelta value : consumed) units += Math.min(2, value.amount);
            return units;
        }
    }
}
