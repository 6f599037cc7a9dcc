/*
 * Shows a maid's task-skill level on the maid container screen and asks for the data over
 * TaskSkillNetwork when it is missing or stale. Opening the screen sends one request. Each render
 * looks up the maid's entity id in TaskSkillClientCache and compares the entry's task id with the
 * maid's current one. On a mismatch it requests again and draws nothing; otherwise it draws a
 * small grey "-Lv" label. Both handlers send requests through request, which shares the
 * LAST_REQUEST timestamps.
 */
package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.blaze3d.vertex.PoseStack;
import com.obrera.maidupgrades.client.cache.TaskSkillClientCache;
import com.obrera.maidupgrades.performance.OptimizationHooks;
import com.obrera.maidupgrades.upgrades.TaskSkillService;
import com.obrera.maidupgrades.upgrades.network.TaskSkillNetwork;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TaskSkillGuiEvents {
    private static final Map<Integer, Long> LAST_REQUEST = OptimizationHooks.newBoundedRequestMap();

    private TaskSkillGuiEvents() {
    }

    @SubscribeEvent
    public static void onInit(MaidContainerGuiEvent.Init event) {
        EntityMaid maid = event.getGui().getMaid();
        if (maid != null) {
            request(maid);
        }
    }

    @SubscribeEvent
    public static void onRender(MaidContainerGuiEvent.Render event) {
        EntityMaid maid = event.getGui().getMaid();
        if (maid == null) {
            return;
        }
        String taskId = TaskSkillService.currentTaskId(maid);
        TaskSkillClientCache.Entry entry = TaskSkillClientCache.get(maid.m_19879_());
        if (entry == null || !taskId.equals(entry.taskId())) {
            request(maid);
            return;
        }
        // A level of zero or below draws nothing.
        if (entry.level() <= 0) {
            return;
        }

        GuiGraphics graphics = event.getGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        MutableComponent text = Component.m_237113_("-Lv" + entry.level());
        // The positions are divided by the scale because the pose scales everything drawn after
        // it: x = 170 becomes round(170 / 0.72) = 236, which lands back near 170. The push and pop
        // keep the scale from affecting later drawing.
        float scale = 0.72F;
        int x = event.getLeftPos() + 70;
        int y = event.getTopPos() + 166;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(font, text, Math.round(x / scale), Math.round(y / scale), 0x555555, false);
        pose.m_85849_();
    }

    // Throttles sync requests to one per maid every 500 ms.
    private static void request(EntityMaid maid) {
        int id = maid.m_19879_();
        long now = System.currentTimeMillis();
        // A missing id reads as 0, so a maid's first request always goes through.
        if (now - LAST_REQUEST.getOrDefault(id, 0L) < 500L) {
            return;
        }
        LAST_REQUEST.put(id, now);
        TaskSkillNetwork.request(id);
    }
}
