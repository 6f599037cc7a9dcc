/*
 * Adds a task-skill block to the tooltip of supported touhou_little_maid tasks. refresh first puts
 * back the list's first-seen lines from originalTooltip, so calling it again on the same list
 * replaces the block instead of stacking another. The block goes above any trailing advanced ID
 * lines. It shows a disabled notice, a syncing notice when TaskSkillClientCache has no active
 * entry for the task, or else the level, the progress and the bonuses that TaskBonusScaling gives
 * the task's category.
 */
package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.obrera.maidupgrades.client.cache.TaskSkillClientCache;
import com.obrera.maidupgrades.config.TaskSkillConfig;
import com.obrera.maidupgrades.upgrades.TaskBonusScaling;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class TaskSkillTooltipHelper {
    /**
     * Each SUPPORTED path is in exactly one of these category sets, and the set decides which
     * bonus lines appear.
     */
    private static final Set<String> COMBAT = Set.of("attack", "ranged_attack", "crossbow_attack", "danmaku_attack", "trident_attack");
    private static final Set<String> FARM = Set.of("farm", "sugar_cane", "melon", "cocoa");
    private static final Set<String> GATHER = Set.of("honey", "grass", "snow", "shears", "milk", "torch", "fishing", "extinguishing");
    private static final Set<String> CARE = Set.of("feed", "feed_animal");
    private static final Set<String> SUPPORTED = Set.of(
            "attack", "ranged_attack", "crossbow_attack", "danmaku_attack", "trident_attack",
            "farm", "sugar_cane", "melon", "cocoa",
            "honey", "grass", "snow", "shears", "milk", "torch", "fishing", "extinguishing",
            "feed", "feed_animal"
    );
    /**
     * Shared between calls and touched only inside the synchronized originalTooltip.
     */
    private static final List<TooltipState> STATES = new ArrayList<>();

    private TaskSkillTooltipHelper() {
    }

    public static void refresh(IMaidTask task, List<Component> tooltip) {
        if (task == null || tooltip == null || task.getUid() == null) {
            return;
        }

        String taskId = task.getUid().toString();
        String path = taskPath(taskId);
        if (!taskId.startsWith("touhou_little_maid:") || !SUPPORTED.contains(path)) {
            return;
        }

        // The list is restored first, so the insertion point is computed on the unmodified lines.
        List<Component> original = originalTooltip(tooltip);
        tooltip.clear();
        tooltip.addAll(original);

        // Insert above the two trailing advanced task id lines when present.
        int insertAt = tooltip.size();
        // Only the last line is tested, but two lines are skipped: with six lines and an ID line
        // last, the block goes in at index 4.
        if (insertAt >= 2 && isAdvancedTaskIdLine(tooltip.get(insertAt - 1))) {
            insertAt -= 2;
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(""));
        lines.add(Component.m_237110_("tooltip.maid_upgrades.task_skill.title").m_130940_(ChatFormatting.GOLD));
        if (!TaskSkillConfig.isEnabled()) {
            lines.add(Component.m_237110_("tooltip.maid_upgrades.task_skill.disabled"));
            tooltip.addAll(insertAt, lines);
            return;
        }

        TaskSkillClientCache.Entry entry = TaskSkillClientCache.getActive(taskId);
        if (entry == null) {
            lines.add(Component.m_237110_("tooltip.maid_upgrades.task_skill.syncing"));
            tooltip.addAll(insertAt, lines);
            return;
        }

        // A cached level of 0 is shown as 1.
        int level = Math.max(1, entry.level());
        lines.add(Component.m_237110_("tooltip.maid_upgrades.task_skill.level", level));
        // The max notice replaces progress at the configured cap, or when the entry needs no more
        // experience.
        if (level >= TaskSkillConfig.getMaxLevel() || entry.needed() <= 0) {
            lines.add(Component.m_237110_("tooltip.maid_upgrades.task_skill.max_progress"));
        } else {
            lines.add(Component.m_237110_("tooltip.maid_upgrades.task_skill.progress", entry.xp(), entry.needed()));
        }

        appendCurrentAdvantages(lines, path, level);
        tooltip.addAll(insertAt, lines);
    }

    /**
     * Every category reuses the resource-save value for its durability line. Care tasks get no
     * output bonus, and a path outside all four sets adds only the header.
     */
    private static void appendCurrentAdvantages(List<Component> lines, String path, int level) {
        lines.add(Component.m_237113_(""));
        lines.add(Component.m_237110_("tooltip.maid_upgrades.task_skill.advantages"));
        double resourceSave = TaskBonusScaling.resourceSavePercent(level);

        if (COMBAT.contains(path)) {
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.combat_loot", TaskBonusScaling.combatLootPercent(level));
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.combat_xp", TaskBonusScaling.combatExperiencePercent(level));
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.resource_save", resourceSave);
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.durability", resourceSave);
            return;
        }
        if (FARM.contains(path)) {
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.farm_output", TaskBonusScaling.farmOutputPercent(level));
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.seed_save", resourceSave);
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.durability", resourceSave);
            return;
        }
        if (GATHER.contains(path)) {
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.gather_output", TaskBonusScaling.gatherOutputPercent(level));
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.material_save", resourceSave);
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.durability", resourceSave);
            return;
        }
        if (CARE.contains(path)) {
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.care_save", resourceSave);
            addPercent(lines, "tooltip.maid_upgrades.task_skill.bonus.durability", resourceSave);
        }
    }

    private static void addPercent(List<Component> lines, String translationKey, double value) {
        lines.add(Component.m_237110_(translationKey, formatPercent(value)));
    }

    /**
     * Negative values show as 0. Other values round half up to two places and drop trailing zeros,
     * so 12.345 gives "12.35" and 10.0 gives "10"; toPlainString prevents the "1E+1" form that
     * stripTrailingZeros would produce.
     */
    private static String formatPercent(double value) {
        return BigDecimal.valueOf(Math.max(0.0D, value))
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * Searches the line's string form for the task-ID translation key or either of two literal
     * labels.
     */
    private static boolean isAdvancedTaskIdLine(Component line) {
        if (line == null) {
            return false;
        }
        String text = String.valueOf(line);
        return text.contains("task.touhou_little_maid.advanced.id")
                || text.contains("ID de tarea")
                || text.contains("Task ID");
    }

    /**
     * Returns the text after the first colon, or the whole id when there is no colon.
     */
    private static String taskPath(String taskId) {
        int separator = taskId.indexOf(':');
        return separator >= 0 ? taskId.substring(separator + 1) : taskId;
    }

    // Remembers the unmodified lines of each live tooltip list so repeated refreshes don't stack.
    private static synchronized List<Component> originalTooltip(List<Component> tooltip) {
        // Walks backward so that removing entries for collected lists skips none. Lists match by
        // identity, not equals, so two equal tooltips keep separate snapshots.
        for (int i = STATES.size() - 1; i >= 0; i--) {
            TooltipState state = STATES.get(i);
            List<Component> live = state.tooltip.get();
            if (live == null) {
                STATES.remove(i);
            } else if (live == tooltip) {
                return state.original;
            }
        }
        // On the first sight of a list, its lines are copied before any block is added.
        List<Component> original = new ArrayList<>(tooltip);
        STATES.add(new TooltipState(new WeakReference<>(tooltip), original));
        return original;
    }

    /**
     * Holds the list weakly so that a snapshot does not keep a discarded tooltip alive.
     */
    private static final class TooltipState {
        public final WeakReference<List<Component>> tooltip;
        public final List<Component> original;

        public TooltipState(WeakReference<List<Component>> tooltip, List<Component> original) {
            this.tooltip = tooltip;
            this.original = original;
        }
    }
}
