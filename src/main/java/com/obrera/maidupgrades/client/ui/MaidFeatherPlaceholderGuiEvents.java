/*
 * Adds the behavior mode picker to the maid container screen when the behavior feature is on: one
 * hidden MaidBehaviorOptionButton per BehaviorMode, stacked by ordinal, plus a side tab that shows
 * or hides them together. Picking a mode marks it selected, writes its ordinal to
 * BehaviorClientCache and sends code 10 plus the ordinal through MaidHomeNetwork. The buttons also
 * resync from that cache whenever they draw. The initial selection prefers an existing cache entry
 * over the value stored on the maid, and code 14 is sent once setup ends.
 */
package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.behavior.BehaviorClientCache;
import com.obrera.maidupgrades.behavior.BehaviorMode;
import com.obrera.maidupgrades.behavior.MaidBehaviorData;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MaidFeatherPlaceholderGuiEvents {
    private MaidFeatherPlaceholderGuiEvents() {
    }

    @SubscribeEvent
    public static void onInit(MaidContainerGuiEvent.Init event) {
        if (!SystemFeatureConfig.behaviorEnabled()) {
            return;
        }

        EntityMaid maid = event.getGui().getMaid();
        if (maid == null) {
            return;
        }

        MaidHomeNetwork.register();

        int x = event.getLeftPos() + 251;
        int y = MaidFeatureButtonLayout.behaviorTabY(event.getTopPos());
        int left = x + 28;
        // The options start at topPos + 95 whatever the tab's own y is, 28 right of the tab
        // column.
        int top = event.getTopPos() + 95;

        // Indexed by ordinal, so the press handler and the initial selection can reach every
        // option. The handler sees the full array because it only runs on a press, after the loop
        // has filled it.
        MaidBehaviorOptionButton[] behaviorButtons = new MaidBehaviorOptionButton[BehaviorMode.values().length];
        for (BehaviorMode mode : BehaviorMode.values()) {
            int index = mode.ordinal();
            // Rows are 22 apart; for example, ordinal 2 sits at top + 44.
            MaidBehaviorOptionButton button = new MaidBehaviorOptionButton(left, top + index * 22,
                    maid.m_19879_(), mode,
                    pressed -> {
                        // Clears every option before selecting the pressed one, so only one shows
                        // as selected.
                        for (MaidBehaviorOptionButton option : behaviorButtons) {
                            if (option != null) {
                                option.setSelected(false);
                            }
                        }
                        ((MaidBehaviorOptionButton) pressed).setSelected(true);
                        BehaviorClientCache.set(maid.m_19879_(), mode.ordinal());
                        // BehaviorMode has four constants, as the exhaustive switch in
                        // MaidBehaviorOptionButton shows, so the codes run from 10 to 13. For
                        // example, ordinal 2 sends 12.
                        MaidHomeNetwork.send(maid.m_19879_(), 10 + mode.ordinal());
                    },
                    List.of(
                            Component.m_237115_("tooltip.maid_upgrades.behavior." + mode.id + ".title"),
                            Component.m_237115_("tooltip.maid_upgrades.behavior." + mode.id + ".desc")
                    ));
            button.f_93624_ = false;
            behaviorButtons[index] = button;
            event.addButton("maid_upgrades:behavior_" + mode.id, button);
        }

        // The stored ordinal is only the fallback, because a cached choice from earlier wins.
        // Writing the result back ensures the cache has an entry for this maid.
        int persisted = MaidBehaviorData.ordinal(maid);
        int selected = BehaviorClientCache.get(maid.m_19879_(), persisted);
        BehaviorClientCache.set(maid.m_19879_(), selected);
        // Skips preselection when the value lies outside the option range, such as -1.
        if (selected >= 0 && selected < behaviorButtons.length) {
            behaviorButtons[selected].setSelected(true);
        }

        MaidFeatherPlaceholderSideTabButton toggle = new MaidFeatherPlaceholderSideTabButton(x, y, 50,
                pressed -> {
                    // Visibility follows the first option. The length check avoids indexing an
                    // empty array.
                    boolean visible = behaviorButtons.length > 0 && !behaviorButtons[0].f_93624_;
                    for (MaidBehaviorOptionButton option : behaviorButtons) {
                        option.f_93624_ = visible;
                    }
                },
                List.of(
                        Component.m_237115_("tooltip.maid_upgrades.behavior.title"),
                        Component.m_237115_("tooltip.maid_upgrades.behavior.desc")
                ));
        event.addButton("maid_upgrades:feather_placeholder", toggle);

        // Sent after all buttons are registered; 14 is one past the mode codes 10 to 13.
        MaidHomeNetwork.send(maid.m_19879_(), 14);
    }
}
