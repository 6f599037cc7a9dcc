/*
 * Lists every UpgradeType as a button in a two-column grid under a master switch for the stats
 * feature, with reset-all and back buttons in a footer. Each entry opens StatDetailConfigScreen
 * with this screen as parent, so that screen's back button returns here. Entry labels read their
 * values from MaidUpgradesConfig when m_7856_ builds the buttons. Reset-all replaces this screen
 * with a fresh one so the rebuilt labels show the defaults.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class StatsConfigScreen extends Screen {
    private final Screen parent;
    private Button enabledButton;

    public StatsConfigScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.stats.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        // Width is held between 420 and 560: a 500px screen gives 460, and a 1000px screen gives
        // 560.
        int width = Math.min(560, Math.max(420, this.f_96543_ - 40));
        int left = (this.f_96543_ - width) / 2;
        // Two equal columns with an 8px gutter; a width of 460 gives columns of 226.
        int columnWidth = (width - 8) / 2;
        // Starts no higher than y 72, below the description at y 38.
        int top = Math.max(72, (this.f_96544_ / 2) - 118);

        enabledButton = add(Button.m_253074_(enabledLabel(), button -> {
            // The setter writes the file at once; close saves again.
            SystemFeatureConfig.setStatsEnabled(!SystemFeatureConfig.statsEnabled());
            button.m_93666_(enabledLabel());
        }).m_252987_(left, top, width, 20).m_253136_());

        // Buttons follow enum declaration order, filling left then right, one row per pair.
        UpgradeType[] types = UpgradeType.values();
        for (int index = 0; index < types.length; index++) {
            UpgradeType type = types[index];
            // For example, index 3 lands in column 1, row 1, at y top + 56.
            int column = index % 2;
            int row = index / 2;
            int x = left + column * (columnWidth + 8);
            int y = top + 30 + row * 26;
            add(Button.m_253074_(entryLabel(type), button -> {
                if (f_96541_ != null) {
                    // Passing this as parent makes the detail screen return here.
                    f_96541_.m_91152_(new StatDetailConfigScreen(this, type));
                }
            }).m_252987_(x, y, columnWidth, 20).m_253136_());
        }

        // Footer sits below three rows of stat buttons
        int bottom = top + 30 + 3 * 26 + 10;
        // Opens a new screen with the same parent, so its back button still leads to the original
        // parent.
        add(Button.m_253074_(Component.m_237115_("config.maid_upgrades.stats.reset_all"), button -> {
            MaidUpgradesConfig.resetAllStatsDefaults();
            MaidUpgradesConfig.save();
            if (f_96541_ != null) {
                f_96541_.m_91152_(new StatsConfigScreen(parent));
            }
        }).m_252987_(left, bottom, columnWidth, 20).m_253136_());

        add(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), button -> closeScreen())
                .m_252987_(left + columnWidth + 8, bottom, columnWidth, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.stats.title"), Math.max(10, this.f_96543_ / 2 - 145), 18, 0xFFFFFF, true);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.stats.description"), Math.max(10, this.f_96543_ / 2 - 190), 38, 0xA0A0A0, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        closeScreen();
    }

    private Button add(Button button) {
        return m_142416_(button);
    }

    private void closeScreen() {
        // Saves both stores, since this screen edits stats values and the feature switch.
        MaidUpgradesConfig.save();
        SystemFeatureConfig.save();
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    private static Component enabledLabel() {
        return Component.m_237110_("config.maid_upgrades.system.stats.enabled", state(SystemFeatureConfig.statsEnabled()));
    }

    private static Component state(boolean enabled) {
        return Component.m_237115_(enabled ? "config.maid_upgrades.enabled" : "config.maid_upgrades.disabled");
    }

    /**
     * Fills four arguments in order: name, maximum level, formatted amount and XP cost.
     */
    private static Component entryLabel(UpgradeType type) {
        return Component.m_237110_("config.maid_upgrades.stats.entry",
                statName(type),
                MaidUpgradesConfig.statMax(type),
                StatDetailConfigScreen.formatAmount(MaidUpgradesConfig.statAmount(type)),
                MaidUpgradesConfig.statCost(type));
    }

    /**
     * The key is built from type.id, and the detail screen's title uses the same name.
     */
    public static Component statName(UpgradeType type) {
        return Component.m_237115_("config.maid_upgrades.stat." + type.id);
    }
}
