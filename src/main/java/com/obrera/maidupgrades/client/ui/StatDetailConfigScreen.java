/*
 * Edits one UpgradeType's maximum level, amount per level and XP cost, each on a row of minus,
 * value and plus buttons, plus a reset and a back button. The value buttons do nothing when
 * clicked and only act as labels. Every change follows the same order: update MaidUpgradesConfig,
 * relabel all three rows through refreshLabels, then save. formatAmount is public because
 * StatsConfigScreen uses it for its entry labels.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class StatDetailConfigScreen extends Screen {
    private final Screen parent;
    private final UpgradeType type;
    /**
     * Kept so refreshLabels can relabel them; they stay null until m_7856_ runs.
     */
    private Button maxValueButton;
    private Button amountValueButton;
    private Button costValueButton;

    public StatDetailConfigScreen(Screen parent, UpgradeType type) {
        super(Component.m_237110_("config.maid_upgrades.stat_detail.title", StatsConfigScreen.statName(type)));
        this.parent = parent;
        this.type = type;
    }

    @Override
    public void m_7856_() {
        // 310 = 28 minus + 6 gap + 242 value + 6 gap + 28 plus, matching the x offsets 34 and 282
        // below.
        int panelWidth = 310;
        int left = (this.f_96543_ - panelWidth) / 2;
        // Starts no higher than y 78, below the description at y 42; on a 300px screen 150 - 74 =
        // 76, so 78 is used.
        int y = Math.max(78, (this.f_96544_ / 2) - 74);

        addButton(Button.m_253074_(Component.m_237113_("−"), button -> {
            MaidUpgradesConfig.changeStatMax(type, -1);
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(left, y, 28, 20).m_253136_());
        // The empty handler keeps this as a display-only label.
        maxValueButton = addButton(Button.m_253074_(maxLabel(), ignored -> {
        }).m_252987_(left + 34, y, 242, 20).m_253136_());
        addButton(Button.m_253074_(Component.m_237113_("+"), button -> {
            MaidUpgradesConfig.changeStatMax(type, 1);
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(left + 282, y, 28, 20).m_253136_());

        // Rows are 34px apart: 20px buttons plus a 14px gap.
        y += 34;
        addButton(Button.m_253074_(Component.m_237113_("−"), button -> {
            MaidUpgradesConfig.changeStatAmount(type, -1);
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(left, y, 28, 20).m_253136_());
        amountValueButton = addButton(Button.m_253074_(amountLabel(), ignored -> {
        }).m_252987_(left + 34, y, 242, 20).m_253136_());
        addButton(Button.m_253074_(Component.m_237113_("+"), button -> {
            MaidUpgradesConfig.changeStatAmount(type, 1);
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(left + 282, y, 28, 20).m_253136_());

        y += 34;
        addButton(Button.m_253074_(Component.m_237113_("−"), button -> {
            // Cost moves in steps of 5, while max and amount move by 1.
            MaidUpgradesConfig.changeStatCost(type, -5);
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(left, y, 28, 20).m_253136_());
        costValueButton = addButton(Button.m_253074_(costLabel(), ignored -> {
        }).m_252987_(left + 34, y, 242, 20).m_253136_());
        addButton(Button.m_253074_(Component.m_237113_("+"), button -> {
            MaidUpgradesConfig.changeStatCost(type, 5);
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(left + 282, y, 28, 20).m_253136_());

        // A larger 42px gap separates the action row from the value rows.
        y += 42;
        // Resets only this type, then refreshes all three labels to show the defaults.
        addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.stats.reset_one"), button -> {
            MaidUpgradesConfig.resetStatDefaults(type);
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(left, y, 151, 20).m_253136_());
        // The two footer buttons of 151px with an 8px gap fill the 310px panel.
        addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), button -> closeScreen())
                .m_252987_(left + 159, y, 151, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Roughly centred, but clamped to x 10 so narrow screens don't push it off the left edge.
        graphics.m_280614_(this.f_96547_, Component.m_237110_("config.maid_upgrades.stat_detail.title", StatsConfigScreen.statName(type)), Math.max(10, this.f_96543_ / 2 - 105), 20, 0xFFFFFF, true);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.stat_detail.description"), Math.max(10, this.f_96543_ / 2 - 155), 42, 0xA0A0A0, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        closeScreen();
    }

    /**
     * Relies on m_7856_ having assigned all three value buttons.
     */
    private void refreshLabels() {
        maxValueButton.m_93666_(maxLabel());
        amountValueButton.m_93666_(amountLabel());
        costValueButton.m_93666_(costLabel());
    }

    private Component maxLabel() {
        return Component.m_237110_("config.maid_upgrades.stats.maximum_level", MaidUpgradesConfig.statMax(type));
    }

    private Component amountLabel() {
        return Component.m_237110_("config.maid_upgrades.stats.amount_per_level", formatAmount(MaidUpgradesConfig.statAmount(type)));
    }

    private Component costLabel() {
        return Component.m_237110_("config.maid_upgrades.stats.xp_cost", MaidUpgradesConfig.statCost(type));
    }

    private Button addButton(Button button) {
        return m_142416_(button);
    }

    private void closeScreen() {
        MaidUpgradesConfig.save();
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    /**
     * Prints six decimals with Locale.ROOT, so the separator is always a dot, then trims the
     * result: 0.25 becomes "0.250000" and then "0.25"; 10.0 becomes "10." and then "10"; 0.0000001
     * becomes "0.000000" and then "0".
     */
    public static String formatAmount(double amount) {
        String value = String.format(Locale.ROOT, "%.6f", amount);
        // Trimming stops at the dot, so zeros in the integer part, as in 10, survive.
        while (value.endsWith("0")) {
            value = value.substring(0, value.length() - 1);
        }
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
