/*
 * Connects living-entity events to the task skill system for maids. Every maid tick goes to
 * OptimizationHooks.taskSkillTick. Hits with positive damage and kills credited to a maid feed
 * TaskSkillService, and a maid's own death calls saveOnDeath. For combat tasks, a kill's drops may
 * gain one item and its dropped experience is scaled by the skill level. The kill handler records
 * the killer, and the experience handler reads it back, so only entities recorded that way get the
 * experience bonus.
 */
package com.obrera.maidupgrades.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.performance.OptimizationHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TaskSkillEvents {
    private TaskSkillEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Unlike the other tick handlers, this one has no f_46443_ check, so the hook receives a
        // maid on each tick this event fires.
        if (event.getEntity() instanceof EntityMaid maid) {
            OptimizationHooks.taskSkillTick(maid);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        // Zero or negative damage grants no combat hit.
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getSource().m_7639_() instanceof EntityMaid maid) {
            TaskSkillService.grantCombatHit(maid);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // A dying maid saves her skill data and is never counted as a kill, even if another maid
        // killed her.
        if (entity instanceof EntityMaid maid) {
            TaskSkillService.saveOnDeath(maid);
            return;
        }

        if (event.getSource().m_7639_() instanceof EntityMaid killer) {
            TaskSkillService.rememberMaidKiller(entity, killer);
            TaskSkillService.grantCombatKill(killer, entity);
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getSource().m_7639_() instanceof EntityMaid maid)) {
            return;
        }

        String taskId = TaskSkillService.currentTaskId(maid);
        if (!TaskSkillService.isCombat(taskId)) {
            return;
        }

        int level = TaskSkillService.getLevel(maid, taskId);
        // Rolls once per drop event. For example, a combatLootDecimal of 0.15 passes on rolls
        // below 0.15, and level 0 gives 0, so the roll never passes.
        if (ThreadLocalRandom.current().nextDouble() >= TaskBonusScaling.combatLootDecimal(level)) {
            return;
        }

        // Only non-empty stacks that still have room can receive the bonus item
        List<ItemEntity> growableDrops = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.m_32055_();
            if (!stack.m_41619_() && stack.m_41613_() < stack.m_41741_()) {
                growableDrops.add(drop);
            }
        }
        if (growableDrops.isEmpty()) {
            return;
        }

        // One uniformly chosen stack gets m_41769_(1); when no stack qualifies, the roll is
        // wasted.
        ItemEntity chosen = growableDrops.get(ThreadLocalRandom.current().nextInt(growableDrops.size()));
        chosen.m_32055_().m_41769_(1);
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        // Returns early when no maid killer is recorded for this entity.
        EntityMaid killer = TaskSkillService.consumeMaidKiller(event.getEntity());
        if (killer == null) {
            return;
        }

        String taskId = TaskSkillService.currentTaskId(killer);
        if (!TaskSkillService.isCombat(taskId)) {
            return;
        }

        int level = TaskSkillService.getLevel(killer, taskId);
        int original = event.getDroppedExperience();
        // The bonus is rounded and floored at 0, so 10 experience with a factor of 0.25 gives 10 +
        // round(2.5) = 13.
        event.setDroppedExperience(original + Math.max(0, Math.round(
                original * TaskBonusScaling.combatExperienceFloat(level))));
    }
}
