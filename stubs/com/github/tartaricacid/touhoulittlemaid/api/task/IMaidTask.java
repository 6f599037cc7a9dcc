// Stand-in for the maid host's task interface: a job a maid can be set to, identified by its uid.
package com.github.tartaricacid.touhoulittlemaid.api.task;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;

public interface IMaidTask {
    ResourceLocation getUid();

    ItemStack getIcon();

    default SoundEvent getAmbientSound(EntityMaid maid) {
        return null;
    }

    default List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid) {
        return Collections.emptyList();
    }

    default boolean enableLookAndRandomWalk(EntityMaid maid) {
        return true;
    }

    default boolean enablePanic(EntityMaid maid) {
        return true;
    }

    default boolean enableEating(EntityMaid maid) {
        return true;
    }

    default List<String> getDescription(EntityMaid maid) {
        return Collections.emptyList();
    }

    default String getMaidActionSummary() {
        return "";
    }

    default boolean isHidden(EntityMaid maid) {
        return false;
    }

    default MutableComponent getName() {
        return Component.m_237115_("task." + getUid().toString().replace(':', '.'));
    }
}
