/*
 * Adds the home command controls to the maid container screen when the home feature is on: three
 * hidden action buttons and a side tab that shows or hides them together. Each action button sends
 * the maid's m_19879_ value with a fixed code through MaidHomeNetwork: 0 for mark, 1 for go and 2
 * for stop. The tab's vertical slot comes from MaidFeatureButtonLayout, so it stacks with the
 * other feature tabs.
 */
package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MaidCommandGuiEvents {
    private MaidCommandGuiEvents() {
    }

    @SubscribeEvent
    public static void onInit(MaidContainerGuiEvent.Init event) {
        if (!SystemFeatureConfig.homeEnabled()) {
            return;
        }

        EntityMaid maid = event.getGui().getMaid();
        if (maid == null) {
            return;
        }

        // Runs on every init that gets past the checks above, before any button that sends through
        // MaidHomeNetwork exists.
        MaidHomeNetwork.register();

        int x = event.getLeftPos() + 251;
        int y = MaidFeatureButtonLayout.homeTabY(event.getTopPos());

        // The action buttons sit 28 right of the tab column and 22 apart. The lambdas capture maid
        // and read m_19879_ at press time.
        Button mark = Button.m_253074_(Component.m_237115_("gui.maid_upgrades.home.mark"),
                        pressed -> MaidHomeNetwork.send(maid.m_19879_(), 0))
                .m_252987_(x + 28, y, 116, 20)
                .m_253136_();

        Button go = Button.m_253074_(Component.m_237115_("gui.maid_upgrades.home.go"),
                        pressed -> MaidHomeNetwork.send(maid.m_19879_(), 1))
                .m_252987_(x + 28, y + 22, 116, 20)
                .m_253136_();

        Button stop = Button.m_253074_(Component.m_237115_("gui.maid_upgrades.home.stop"),
                        pressed -> MaidHomeNetwork.send(maid.m_19879_(), 2))
                .m_252987_(x + 28, y + 44, 116, 20)
                .m_253136_();

        // All three buttons start with f_93624_ cleared, and the tab flips it.
        mark.f_93624_ = false;
        go.f_93624_ = false;
        stop.f_93624_ = false;

        event.addButton("maid_upgrades:home_mark", mark);
        event.addButton("maid_upgrades:home_go", go);
        event.addButton("maid_upgrades:home_stop", stop);

        MaidCommandSideTabButton toggle = new MaidCommandSideTabButton(x, y, 50,
                pressed -> {
                    // Reads the flag from mark only and writes the inverse to all three buttons.
                    // This keeps them in step, because this handler always changes them together.
                    boolean visible = !mark.f_93624_;
                    mark.f_93624_ = visible;
                    go.f_93624_ = visible;
                    stop.f_93624_ = visible;
                },
                List.of(
                        Component.m_237115_("tooltip.maid_upgrades.home.title"),
                        Component.m_237115_("tooltip.maid_upgrades.home.desc")
                ));
        // The tab's press reaches its parent through MaidSideTabExclusivity inside
        // MaidCommandSideTabButton.
        event.addButton("maid_upgrades:command_placeholder", toggle);
    }
}
