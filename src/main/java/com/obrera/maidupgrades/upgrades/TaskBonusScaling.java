/*
 * Turns a task skill level into a bonus built from a configurable base and a per-level extra, both
 * read from TaskSkillConfig on each call. The Percent methods return the raw percentage. The
 * Decimal methods divide it by 100, and combatExperienceFloat narrows that decimal to a float.
 * Each Decimal and Percent pair shares the same two config values.
 */
package com.obrera.maidupgrades.upgrades;

import com.obrera.maidupgrades.config.TaskSkillConfig;

public final class TaskBonusScaling {
    private TaskBonusScaling() {
    }

    /**
     * Level 0 or below gives 0, and level 1 gives only the base. For example, base 10, extra 2.5
     * and level 4 give 10 + 2.5 × 3 = 17.5.
     */
    private static double scale(double base, double extraPerLevel, int level) {
        if (level <= 0) {
            return 0.0;
        }
        return base + extraPerLevel * Math.max(0, level - 1);
    }

    /**
     * Equals resourceSavePercent divided by 100, so 17.5 becomes 0.175.
     */
    public static double resourceSaveDecimal(int level) {
        return scale(TaskSkillConfig.getResourceSaveBasePercent(),
                TaskSkillConfig.getResourceSaveExtraPercentPerLevel(), level) / 100.0;
    }

    public static double farmOutputDecimal(int level) {
        return scale(TaskSkillConfig.getFarmOutputBasePercent(),
                TaskSkillConfig.getFarmOutputExtraPercentPerLevel(), level) / 100.0;
    }

    public static double gatherOutputDecimal(int level) {
        return scale(TaskSkillConfig.getGatherOutputBasePercent(),
                TaskSkillConfig.getGatherOutputExtraPercentPerLevel(), level) / 100.0;
    }

    public static double combatLootDecimal(int level) {
        return scale(TaskSkillConfig.getCombatLootBasePercent(),
                TaskSkillConfig.getCombatLootExtraPercentPerLevel(), level) / 100.0;
    }

    /**
     * The division by 100 happens in double, and the cast to float comes after it.
     */
    public static float combatExperienceFloat(int level) {
        return (float) (scale(TaskSkillConfig.getCombatExperienceBasePercent(),
                TaskSkillConfig.getCombatExperienceExtraPercentPerLevel(), level) / 100.0);
    }

    public static double resourceSavePercent(int level) {
        return scale(TaskSkillConfig.getResourceSaveBasePercent(),
                TaskSkillConfig.getResourceSaveExtraPercentPerLevel(), level);
    }

    public static double combatLootPercent(int level) {
        return scale(TaskSkillConfig.getCombatLootBasePercent(),
                TaskSkillConfig.getCombatLootExtraPercentPerLevel(), level);
    }

    public static double combatExperiencePercent(int level) {
        return scale(TaskSkillConfig.getCombatExperienceBasePercent(),
                TaskSkillConfig.getCombatExperienceExtraPercentPerLevel(), level);
    }

    public static double farmOutputPercent(int level) {
        return scale(TaskSkillConfig.getFarmOutputBasePercent(),
                TaskSkillConfig.getFarmOutputExtraPercentPerLevel(), level);
    }

    public static double gatherOutputPercent(int level) {
        return scale(TaskSkillConfig.getGatherOutputBasePercent(),
                TaskSkillConfig.getGatherOutputExtraPercentPerLevel(), level);
    }
}
