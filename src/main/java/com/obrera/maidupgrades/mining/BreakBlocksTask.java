/*
 * Defines a block-breaking maid task that appears in the task list only while the demolition
 * feature is on. `createBrainTasks` returns an empty list, so the task adds no brain behaviors of
 * its own. The task turns off looking around and random walking but keeps panic and eating. Its
 * description is built from translation keys, with a level line chosen from the maid's mining
 * level.
 */
package com.obrera.maidupgrades.mining;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;

public final class BreakBlocksTask implements IMaidTask {
    public static final ResourceLocation UID =
            new ResourceLocation("maid_upgrades", "break_blocks");
    public static final BreakBlocksTask INSTANCE = new BreakBlocksTask();

    /**
     * The icon is filled lazily on the first successful lookup. `volatile` makes a stack written
     * by one thread visible to readers on others.
     */
    private static volatile ItemStack ICON;

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public ItemStack getIcon() {
        ItemStack cached = ICON;
        if (cached != null) {
            return cached;
        }
        // If the bridge does not return an `ItemStack`, `ICON` stays null, this call returns null,
        // and the lookup is tried again on the next call.
        Object vanilla = MiningLegacyBridge.vanillaDiamondPickaxeStack();
        if (vanilla instanceof ItemStack stack) {
            ICON = stack;
        }
        return ICON;
    }

    @Override
    public SoundEvent getAmbientSound(EntityMaid maid) {
        return null;
    }

    @Override
    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid) {
        // The empty list gives the brain nothing to schedule for this task.
        return Collections.emptyList();
    }

    /**
     * Looking around and random walking are turned off, while panic and eating stay enabled.
     */
    @Override
    public boolean enableLookAndRandomWalk(EntityMaid maid) {
        return false;
    }

    @Override
    public boolean enablePanic(EntityMaid maid) {
        return true;
    }

    @Override
    public boolean enableEating(EntityMaid maid) {
        return true;
    }

    @Override
    public List<String> getDescription(EntityMaid maid) {
        int level = MiningTaskService.getLevel(maid);
        List<String> lines = new ArrayList<>();
        lines.add("task.maid_upgrades.break_blocks.desc");
        lines.add("task.maid_upgrades.break_blocks.desc.command");
        lines.add("task.maid_upgrades.break_blocks.desc.condition");
        // The level is clamped into 1..50 before building the key. A level of 0 maps to `level.1`,
        // and 73 maps to `level.50`.
        lines.add("task.maid_upgrades.break_blocks.level." + Math.max(1, Math.min(50, level)));
        lines.add("task.maid_upgrades.break_blocks.desc.tip");
        return lines;
    }

    @Override
    public String getMaidActionSummary() {
        return "Rompebloques: obey one chat/TTS order with an exact numeric quantity; specific blocks stay exact, while generic material requests may use mixed compatible nearby variants. The maid roams independently until the order finishes or is cancelled.";
    }

    @Override
    public boolean isHidden(EntityMaid maid) {
        // Hidden exactly when `demolitionEnabled()` is false, checked on every call, so toggling
        // the switch takes effect without re-registering the task.
        return !SystemFeatureConfig.demolitionEnabled();
    }
}
