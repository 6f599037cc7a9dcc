/*
 * Shows a favor-scaling table: a master toggle, then one row per UpgradeType with an extra-bonus
 * button and a required-value button, then reset and back. Extra clicks pass a step of 1 to
 * MaidUpgradesConfig.changeFavorBonus and save at once. Required clicks call
 * FavorRequirementConfig.cycleRequired with the type's ordinal. After each change, refresh
 * rebuilds every label from the current values. m_88315_ recomputes tableW, left, top and extraX
 * with the same formulas as m_7856_, so the two must change together.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.FavorRequirementConfig;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FavorScalingConfigScreen extends Screen {
    private final Screen parent;
    private Button enabledButton;
    /**
     * Six slots per column, indexed in the order of UpgradeType.values(); bottom is also placed
     * after six rows.
     */
    private final Button[] extra = new Button[6];
    private final Button[] required = new Button[6];

    public FavorScalingConfigScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.favor.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        // Table width is held between 500 and 620. With f_96543_ of 440 it stays 500; with 600 it
        // is 560.
        int tableW = Math.min(620, Math.max(500, this.f_96543_ - 40));
        int left = (this.f_96543_ - tableW) / 2;
        // top is at least 68, which keeps the toggle below the description drawn at 38.
        int top = Math.max(68, this.f_96544_ / 2 - 128);
        enabledButton = add(Button.m_253074_(enabledLabel(), button -> {
            MaidUpgradesConfig.setFavorScalingEnabled(!MaidUpgradesConfig.favorScalingEnabled());
            MaidUpgradesConfig.save();
            refresh();
        }).m_252987_(left, top, tableW, 20).m_253136_());

        UpgradeType[] types = UpgradeType.values();
        // The two button columns take the table's last 280. Extra runs from extraX + 5 to extraX +
        // 135, and required from extraX + 140 to extraX + 280, the table's right edge.
        int extraX = left + tableW - 280;
        int extraW = 130;
        int requiredW = 140;
        for (int i = 0; i < types.length; i++) {
            UpgradeType type = types[i];
            int y = top + 52 + i * 24;
            // type is a fresh variable on each pass, so each row's lambda changes its own type.
            extra[i] = add(Button.m_253074_(extraLabel(type), button -> {
                MaidUpgradesConfig.changeFavorBonus(type, 1);
                MaidUpgradesConfig.save();
                refresh();
            }).m_252987_(extraX + 5, y, extraW, 20).m_253136_());
            // The setter writes the file at once; close saves again.
            required[i] = add(Button.m_253074_(requiredLabel(type), button -> {
                FavorRequirementConfig.cycleRequired(type.ordinal());
                refresh();
            }).m_252987_(extraX + extraW + 10, y, requiredW, 20).m_253136_());
        }

        // The bottom row lands 8 past six 24-high row slots starting at top + 52.
        int bottom = top + 52 + 6 * 24 + 8;
        add(Button.m_253074_(Component.m_237115_("config.maid_upgrades.favor.reset"), button -> {
            // Both configs are reset, MaidUpgradesConfig is saved, then labels are refreshed once.
            MaidUpgradesConfig.resetFavorDefaults();
            // FavorRequirementConfig.resetDefaults saves its own file.
            FavorRequirementConfig.resetDefaults();
            MaidUpgradesConfig.save();
            refresh();
        }).m_252987_(left, bottom, (tableW - 8) / 2, 20).m_253136_());
        // Two halves of (tableW - 8) / 2 with an 8 gap; at 500 each is 246 and back starts at left
        // + 254.
        add(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), button -> close())
                .m_252987_(left + (tableW - 8) / 2 + 8, bottom, (tableW - 8) / 2, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int tableW = Math.min(620, Math.max(500, this.f_96543_ - 40));
        int left = (this.f_96543_ - tableW) / 2;
        int top = Math.max(68, this.f_96544_ / 2 - 128);
        int extraX = left + tableW - 280;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.favor.title"), Math.max(10, this.f_96543_ / 2 - 130), 18, 0xFFFFFF, true);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.favor.description"), Math.max(10, this.f_96543_ / 2 - 235), 38, 0xA0A0A0, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.favor.column.attribute"), left, top + 34, 0xDDDDDD, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.favor.column.extra"), extraX + 10, top + 34, 0xDDDDDD, false);
        // The header x values + 10 and + 145 sit 5 past each button column's start.
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.favor.column.required"), extraX + 145, top + 34, 0xDDDDDD, false);
        UpgradeType[] types = UpgradeType.values();
        for (int i = 0; i < types.length; i++) {
            // Row names are drawn 6 below their buttons' top at top + 52 + i × 24.
            int y = top + 58 + i * 24;
            graphics.m_280614_(this.f_96547_, StatsConfigScreen.statName(types[i]), left, y, 0xFFFFFF, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        close();
    }

    private Button add(Button button) {
        return m_142416_(button);
    }

    private void close() {
        MaidUpgradesConfig.save();
        FavorRequirementConfig.save();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    private void refresh() {
        if (enabledButton != null) {
            enabledButton.m_93666_(enabledLabel());
        }
        UpgradeType[] types = UpgradeType.values();
        for (int i = 0; i < types.length; i++) {
            if (extra[i] != null) extra[i].m_93666_(extraLabel(types[i]));
            if (required[i] != null) required[i].m_93666_(requiredLabel(types[i]));
        }
    }

    private static Component enabledLabel() {
        return Component.m_237110_("config.maid_upgrades.favor.system_enabled", state(MaidUpgradesConfig.favorScalingEnabled()));
    }

    private static Component state(boolean enabled) {
        return Component.m_237115_(enabled ? "config.maid_upgrades.enabled" : "config.maid_upgrades.disabled");
    }

    private static Component extraLabel(UpgradeType type) {
        return Component.m_237110_("config.maid_upgrades.favor.extra_value", MaidUpgradesConfig.favorBonus(type));
    }

    private static Component requiredLabel(UpgradeType type) {
        return Component.m_237110_("config.maid_upgrades.favor.required_value", FavorRequirementConfig.required(type.ordinal()));
    }
}
