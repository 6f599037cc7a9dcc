/*
 * Runs the task-skill service end to end on a demo world. Harvest yields on the farm task add XP
 * and level her up, which updates her persistent data, the properties archive, the client cache
 * and the owner's notices. Hits and kills on the attack task add combat XP, and the loot and orb
 * percentages enlarge the drops. On death the levels are archived by UUID and restored to a maid
 * who joins with the same UUID. `@BeforeEach` snapshots all seven config values and pins five of
 * them; `@AfterEach` writes all seven back, including the two combat percentages that only `fight`
 * changes.
 */
package com.obrera.maidupgrades.upgrades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;
import com.obrera.maidupgrades.client.cache.TaskSkillClientCache;
import com.obrera.maidupgrades.config.TaskSkillConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import launcher.DemoWorld;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskSkillServiceTest {
    private static final String FARM = "touhou_little_maid:farm";
    private static final String ATTACK = "touhou_little_maid:attack";
    /**
     * Snapshot of the static task-skill config taken before each test, so `restoreConfig` can undo
     * any changes.
     */
    private boolean enabled;
    private boolean fireworks;
    private int maxLevel;
    private int difficulty;
    private int gain;
    private double loot;
    private double orbs;

    @BeforeEach
    void setConfig() {
        enabled = TaskSkillConfig.isEnabled();
        fireworks = TaskSkillConfig.levelUpFireworks();
        maxLevel = TaskSkillConfig.getMaxLevel();
        difficulty = TaskSkillConfig.getDifficultyPercent();
        gain = TaskSkillConfig.getExperienceGainPercent();
        loot = TaskSkillConfig.getCombatLootBasePercent();
        orbs = TaskSkillConfig.getCombatExperienceBasePercent();
        // At difficulty and gain of 100%, XP needs and gains are at their base values, which the
        // worked numbers below rely on.
        TaskSkillConfig.setEnabled(true);
        TaskSkillConfig.setMaxLevel(10);
        TaskSkillConfig.setLevelUpFireworks(true);
        TaskSkillConfig.setDifficultyPercent(100);
        TaskSkillConfig.setExperienceGainPercent(100);
    }

    @AfterEach
    void restoreConfig() {
        TaskSkillConfig.setEnabled(enabled);
        TaskSkillConfig.setLevelUpFireworks(fireworks);
        TaskSkillConfig.setMaxLevel(maxLevel);
        TaskSkillConfig.setDifficultyPercent(difficulty);
        TaskSkillConfig.setExperienceGainPercent(gain);
        TaskSkillConfig.setCombatLootBasePercent(loot);
        TaskSkillConfig.setCombatExperienceBasePercent(orbs);
    }

    @Test
    void harvestWhileFarmingEarnsXpAndLevelsUp() throws Exception {
        Play.harvest();
    }

    @Test
    void hitsAndKillsEarnCombatXpAndTheBonusesGrowLootAndOrbs() {
        Play.fight();
    }

    @Test
    void skillsAreArchivedOnDeathAndRestoredWhenSheLoadsAgain() throws Exception {
        Play.dieAndLoad();
    }

    /** Loaded only after the boot, so the classes it names are woven. */
    static final class Play {
        static void harvest() throws Exception {
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            farm(maid);
            // She has earned all but 1 XP of level 2 before: the keys as an earlier session left them.
            int needed = TaskSkillConfig.neededForNext(1);
            CompoundTag data = maid.getPersistentData();
            // The initialized flag marks her data as already set up, so the seeded XP is taken as
            // saved progress.
            data.m_128379_("MaidUpgrades_task_skills_initialized", true);
            data.m_128405_(xpKey(FARM), needed - 1);
            for (int tick = 0; tick < 45; tick++) world.tick();
            // With nothing harvested, 45 ticks leave her XP exactly where it was seeded.
            assertEquals(needed - 1, data.m_128451_(xpKey(FARM)));

            // The farm task harvests 2 wheat into her backpack: 2 units at 3 XP.
            maid.getAvailableBackpackInv().insertItem(0, new ItemStack(wheat(), 2), false);
            for (int tick = 0; tick < 45; tick++) world.tick();

            // Worked example: (needed − 1) + 2 × 3 = needed + 5, so she reaches level 2 with 5 XP
            // carried over.
            assertEquals(2, data.m_128451_(levelKey(FARM)));
            assertEquals(5, data.m_128451_(xpKey(FARM)));
            Properties archive = archive();
            // The archive key is her UUID plus the task path without its namespace, e.g.
            // "<uuid>.farm.level".
            assertEquals("2", archive.getProperty(maid.m_20148_() + ".farm.level"));
            TaskSkillClientCache.Entry synced = TaskSkillClientCache.get(maid.m_19879_(), FARM);
            assertEquals(2, synced.level());
            assertEquals(5, synced.xp());
            // Fireworks are on, so the level-up sends a message ending "level 2!", plus particles
            // and a sound.
            assertTrue(world.owner.sent.stream().anyMatch(sent -> sent instanceof Component message
                    && message.getString().endsWith("level 2!")));
            assertTrue(world.owner.sent.stream().anyMatch(sent -> sent instanceof ServerPlayer.Particles));
            assertTrue(world.owner.sent.stream().anyMatch(sent -> sent instanceof ServerPlayer.Sound));
        }

        static void fight() {
            // Loot base 300% and orb base 100% are set here only; `restoreConfig` puts back the
            // values captured before the test.
            TaskSkillConfig.setCombatLootBasePercent(300.0);
            TaskSkillConfig.setCombatExperienceBasePercent(100.0);
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            maid.setTask(TaskManager.getTaskMap().get(TaskAttack.UID));
            Creeper creeper = new Creeper(EntityType.CREEPER, world.level);
            creeper.m_6034_(maid.m_20185_() + 1.0D, maid.m_20186_(), maid.m_20189_());
            creeper.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42412_, 3));
            world.level.m_7967_(creeper);
            // At 1 health the creeper dies to her single attack, so one hit and one kill are
            // counted.
            creeper.m_21153_(1.0F);

            maid.m_7327_(creeper);

            // One hit (1) and a kill of a 20-health mob (6 + 4).
            assertEquals(11, maid.getPersistentData().m_128451_(xpKey(ATTACK)));
            ItemEntity drop = first(world, ItemEntity.class);
            // The held stack of 3 drops as 4 at these bonus settings.
            assertEquals(4, drop.m_32055_().m_41613_());
            assertEquals(10, first(world, ExperienceOrb.class).m_20801_());
        }

        static void dieAndLoad() throws Exception {
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            // One tick runs first, so the level and XP below are written after her first server
            // tick.
            world.tick();
            maid.getPersistentData().m_128405_(levelKey(ATTACK), 4);
            maid.getPersistentData().m_128405_(xpKey(ATTACK), 7);

            // 1000 damage from the owner is a certain death, which archives attack level 4.
            maid.m_6469_(maid.m_269291_().m_269333_(world.owner), 1000.0F);
            assertEquals("4", archive().getProperty(maid.m_20148_() + ".attack.level"));

            // A fresh maid given the dead maid's UUID joins, and her first tick restores level 4
            // and XP 7 from the archive.
            EntityMaid loaded = new EntityMaid(InitEntities.MAID, world.level);
            setUuid(loaded, maid);
            world.level.m_7967_(loaded);
            world.tick();
            assertEquals(4, loaded.getPersistentData().m_128451_(levelKey(ATTACK)));
            assertEquals(7, loaded.getPersistentData().m_128451_(xpKey(ATTACK)));

            // With the skills switched off, a death leaves the archive as it stands.
            TaskSkillConfig.setEnabled(false);
            loaded.m_6469_(loaded.m_269291_().m_269333_(world.owner), 1000.0F);
            assertEquals("4", archive().getProperty(maid.m_20148_() + ".attack.level"));
        }

        /**
         * For example, "touhou_little_maid:attack" becomes
         * "MaidUpgrades_task_level_touhou_little_maid_attack", the same literal the screen test
         * writes.
         */
        static String levelKey(String taskId) {
            return "MaidUpgrades_task_level_" + taskId.replace(':', '_');
        }

        /**
         * Same scheme as `levelKey` with the xp prefix.
         */
        static String xpKey(String taskId) {
            return "MaidUpgrades_task_xp_" + taskId.replace(':', '_');
        }

        /** The host's farm task, as far as the skill code sees it: its uid. */
        static void farm(EntityMaid maid) {
            // Only the uid and icon are supplied; the skill code matches the task by its uid
            // "touhou_little_maid:farm".
            maid.setTask(new IMaidTask() {
                @Override
                public ResourceLocation getUid() {
                    return new ResourceLocation("touhou_little_maid", "farm");
                }

                @Override
                public ItemStack getIcon() {
                    return ItemStack.f_41583_;
                }
            });
        }

        /** Vanilla's wheat, which the stand-in item list does not hold. */
        static synchronized Item wheat() {
            ResourceLocation id = new ResourceLocation("wheat");
            Item wheat = BuiltInRegistries.ITEM.get(id);
            return wheat != null ? wheat : BuiltInRegistries.ITEM.register(id, new Item(new Item.Properties()));
        }

        /**
         * Reads the archive from "config/maid_upgrades_task_skills.properties" under the working
         * directory; a missing file fails the test with an I/O exception.
         */
        static Properties archive() throws Exception {
            Properties properties = new Properties();
            try (var in = Files.newInputStream(Path.of("config", "maid_upgrades_task_skills.properties"))) {
                properties.load(in);
            }
            return properties;
        }

        /**
         * Returns the first entity of the type in the level's entity list. If none exists,
         * `assertNotNull(null, …)` fails with "no <Type>", so the `return null` is reached only
         * when that assertion does not throw.
         */
        static <T extends Entity> T first(DemoWorld world, Class<T> type) {
            for (Entity entity : world.level.m_8583_()) {
                if (type.isInstance(entity)) return type.cast(entity);
            }
            assertNotNull(null, "no " + type.getSimpleName());
            return null;
        }

        /** A maid loaded from her save keeps her UUID (the stand-in has no NBT loading). */
        static void setUuid(EntityMaid loaded, EntityMaid saved) throws Exception {
            Field uuid = Entity.class.getDeclaredField("uuid");
            uuid.setAccessible(true);
            uuid.set(loaded, saved.m_20148_());
        }
    }
}
