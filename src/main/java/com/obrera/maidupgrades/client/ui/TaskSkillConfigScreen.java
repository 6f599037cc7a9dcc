/*
 * Edits the task-skill settings in TaskSkillConfig through two toggle buttons, three integer boxes
 * and a scrolling table of base and per-level percentages for five benefits. The toggles write and
 * save the config at once. The text boxes are parsed, range-checked and written back only when
 * rows scroll away or the screen closes. The table shows three of the five ROW_KEYS entries;
 * visible row r always stands for entry scrollIndex + r, both in the labels drawn by render and in
 * the getBase/setBase switches, so ROW_KEYS order must match those switch cases. The layout
 * arithmetic is repeated in render and must stay equal to the setup method's.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.TaskSkillConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TaskSkillConfigScreen extends Screen {
    private final Screen parent;
    private Button enabledButton;
    private Button fireworksButton;
    private EditBox maxField;
    private EditBox difficultyField;
    private EditBox xpField;
    /**
     * The boxes are reused for whichever entries are in view, so a box holds entry scrollIndex +
     * row and has no fixed entry of its own.
     */
    private final EditBox[] baseFields = new EditBox[VISIBLE_ROWS], extraFields = new EditBox[VISIBLE_ROWS];
    /**
     * Index in ROW_KEYS of the first visible row, kept within 0..ROW_KEYS.length - VISIBLE_ROWS,
     * which is 0..2 for five keys and three rows.
     */
    private int scrollIndex = 0;
    private static final int VISIBLE_ROWS = 3;
    private static final String[] ROW_KEYS = {"combat_loot", "combat_xp", "farm_output", "gather_output", "resource_save"};

    public TaskSkillConfigScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.tasks.title"));
        this.parent = parent;
    }

    /**
     * Builds every widget from the screen size and the current config. The panel width is clamped
     * to 540–650 and centred, so a 640-wide screen gives width 600 at left 20 and bottom columns
     * of (600 - 8) / 2 = 296. Top is half the height minus 175 but never below 62, e.g. 65 for a
     * 480-tall screen.
     */
    @Override
    public void m_7856_() {
        int panelWidth = Math.min(650, Math.max(540, this.f_96543_ - 40)), left = (this.f_96543_ - panelWidth) / 2;
        int top = Math.max(62, this.f_96544_ / 2 - 175), gap = 8, column = (panelWidth - gap) / 2;
        // The toggle flips the value, saves and relabels itself, so its label always reflects the
        // stored value rather than a pending one.
        this.enabledButton = this.addButton(Button.m_253074_(enabledLabel(), button -> {
            TaskSkillConfig.setEnabled(!TaskSkillConfig.isEnabled());
            TaskSkillConfig.save();
            button.m_93666_(enabledLabel());
        }).m_252987_(left, top, panelWidth, 20).m_253136_());

        int inputX = left + 170, inputWidth = 94;
        this.maxField = this.addNumberField(inputX, top + 32, inputWidth, Integer.toString(TaskSkillConfig.getMaxLevel()));
        this.difficultyField = this.addNumberField(inputX, top + 58, inputWidth, Integer.toString(TaskSkillConfig.getDifficultyPercent()));
        this.xpField = this.addNumberField(inputX, top + 84, inputWidth, Integer.toString(TaskSkillConfig.getExperienceGainPercent()));

        this.fireworksButton = this.addButton(Button.m_253074_(fireworksLabel(), button -> {
            TaskSkillConfig.setLevelUpFireworks(!TaskSkillConfig.levelUpFireworks());
            TaskSkillConfig.save();
            button.m_93666_(fireworksLabel());
        }).m_252987_(left + 300, top + 32, panelWidth - 300, 20).m_253136_());

        // Rows are 28 pixels apart. The boxes start empty and loadRows fills them for the current
        // scrollIndex.
        int rowsTop = top + 144, baseX = left + 250, extraX = left + 390;
        for (int row = 0; row < VISIBLE_ROWS; ++row) {
            this.baseFields[row] = this.addNumberField(baseX, rowsTop + row * 28, 120, "");
            this.extraFields[row] = this.addNumberField(extraX, rowsTop + row * 28, 120, "");
        }
        this.loadRows();

        int buttonY = rowsTop + VISIBLE_ROWS * 28 + 12;
        // Reset restores the config defaults and then reloads every widget, so the old box text is
        // not committed over the defaults when the screen closes.
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.reset"), button -> {
            TaskSkillConfig.resetDefaults();
            this.reloadAll();
        }).m_252987_(left, buttonY, column, 20).m_253136_());
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), button -> this.close())
                .m_252987_(left + column + gap, buttonY, column, 20).m_253136_());
    }

    /**
     * Creates a 20-tall box seeded with value and registers it with the screen. Its text is
     * checked only when parseInt or parseDouble commits it.
     */
    private EditBox addNumberField(int x, int y, int width, String value) {
        EditBox box = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237113_("numeric"));
        box.m_94199_(12);
        box.m_94144_(value);
        return this.m_142416_(box);
    }

    private Button addButton(Button button) {
        return this.m_142416_(button);
    }

    /**
     * Moves one row per wheel step: a negative delta scrolls down and a positive one up, clamped
     * to 0..2. The visible edits are committed first because loadRows overwrites every box with
     * the new entries' values, which would otherwise lose typed text. Any nonzero delta is
     * consumed, even at an end.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (scrollDelta == 0.0D) {
            return super.m_6050_(mouseX, mouseY, scrollDelta);
        }
        this.commitRows();
        int previous = this.scrollIndex;
        int maximum = Math.max(0, ROW_KEYS.length - VISIBLE_ROWS);
        if (scrollDelta < 0.0D) {
            this.scrollIndex = Math.min(maximum, this.scrollIndex + 1);
        } else {
            this.scrollIndex = Math.max(0, this.scrollIndex - 1);
        }
        if (previous != this.scrollIndex) {
            this.loadRows();
        }
        return true;
    }

    /**
     * Draws the labels with the same layout formulas as the setup method, then lets the superclass
     * draw the registered widgets. Each benefit label uses ROW_KEYS[scrollIndex + row], so it
     * names the same entry whose values its boxes hold.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int panelWidth = Math.min(650, Math.max(540, this.f_96543_ - 40)), left = (this.f_96543_ - panelWidth) / 2;
        int top = Math.max(62, this.f_96544_ / 2 - 175), rowsTop = top + 144, baseX = left + 250, extraX = left + 390;

        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.title"), Math.max(10, this.f_96543_ / 2 - 155), 16, 0xFFFFFF, true);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.description"), Math.max(10, this.f_96543_ / 2 - 245), 34, 0xA0A0A0, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.max_level.short"), left, top + 38, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.difficulty.short"), left, top + 64, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.xp_gain.short"), left, top + 90, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.numeric_hint"), left, top + 112, 0x808080, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.column.benefit"), left, rowsTop - 18, 0xDDDDDD, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.column.base"), baseX, rowsTop - 18, 0xDDDDDD, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.column.extra"), extraX, rowsTop - 18, 0xDDDDDD, false);

        for (int row = 0; row < VISIBLE_ROWS; ++row) {
            int entry = this.scrollIndex + row;
            graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.tasks.benefit." + ROW_KEYS[entry]), left, rowsTop + 6 + row * 28, 0xFFFFFF, false);
        }
        this.renderScrollBar(graphics, left, panelWidth, rowsTop);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * With five keys and three rows, the thumb is max(18, 80 * 3 / 5) = 48 tall and travels 32, so
     * scrollIndex 0, 1 and 2 put it at offsets 0, 16 and 32. When all keys fit, the thumb fills
     * the track.
     */
    private void renderScrollBar(GuiGraphics graphics, int left, int panelWidth, int top) {
        int maximum = Math.max(0, ROW_KEYS.length - VISIBLE_ROWS), x = left + panelWidth - 10, y = top, width = 6, height = 80;
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF6B6B6B);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF202020);
        int thumbHeight = maximum == 0 ? height : Math.max(18, height * VISIBLE_ROWS / ROW_KEYS.length);
        int travel = Math.max(0, height - thumbHeight), thumbTop = maximum == 0 ? y : y + travel * this.scrollIndex / maximum;
        graphics.m_280509_(x, thumbTop, x + width, thumbTop + thumbHeight, 0xFFB8B8B8);
    }

    /**
     * Routes this closing hook through close so that both exits, this one and the back button,
     * commit and save.
     */
    @Override
    public void m_7379_() {
        this.close();
    }

    /**
     * Commits the top boxes and the visible rows, saves, then shows the parent screen if the
     * client reference is set. Rows that are not visible were already committed when they were
     * scrolled away.
     */
    private void close() {
        this.commitTop();
        this.commitRows();
        TaskSkillConfig.save();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /**
     * Only the toggles are null-checked, so this relies on the setup method having created the
     * boxes.
     */
    private void reloadAll() {
        if (this.enabledButton != null) this.enabledButton.m_93666_(enabledLabel());
        if (this.fireworksButton != null) this.fireworksButton.m_93666_(fireworksLabel());
        this.maxField.m_94144_(Integer.toString(TaskSkillConfig.getMaxLevel()));
        this.difficultyField.m_94144_(Integer.toString(TaskSkillConfig.getDifficultyPercent()));
        this.xpField.m_94144_(Integer.toString(TaskSkillConfig.getExperienceGainPercent()));
        this.loadRows();
    }

    /**
     * A box counts only inside its range: max level 2–50, difficulty 25–500, experience 10–500.
     * Outside it, the box is reset and the config receives the default, not the previous value.
     */
    private void commitTop() {
        TaskSkillConfig.setMaxLevel(parseInt(this.maxField, 2, 50, TaskSkillConfig.defaultMaxLevel()));
        TaskSkillConfig.setDifficultyPercent(parseInt(this.difficultyField, 25, 500, TaskSkillConfig.defaultDifficultyPercent()));
        TaskSkillConfig.setExperienceGainPercent(parseInt(this.xpField, 10, 500, TaskSkillConfig.defaultExperienceGainPercent()));
    }

    /**
     * Writes the three visible rows to entries scrollIndex..scrollIndex+2. It must run before
     * scrollIndex changes, or the values would land on the wrong entries.
     */
    private void commitRows() {
        for (int row = 0; row < VISIBLE_ROWS; ++row) {
            int entry = this.scrollIndex + row;
            double base = parseDouble(this.baseFields[row], 0.0D, 300.0D, TaskSkillConfig.defaultBase(entry));
            double extra = parseDouble(this.extraFields[row], 0.0D, 300.0D, TaskSkillConfig.defaultExtra(entry));
            setBase(entry, base);
            setExtra(entry, extra);
        }
        TaskSkillConfig.save();
    }

    private void loadRows() {
        for (int row = 0; row < VISIBLE_ROWS; ++row) {
            int entry = this.scrollIndex + row;
            this.baseFields[row].m_94144_(format(getBase(entry)));
            this.extraFields[row].m_94144_(format(getExtra(entry)));
        }
    }

    /**
     * Accepts plain digits only, so "-5", "+5" and "" fall back. A digit string too big for an int
     * makes Integer.parseInt throw, which also falls back. On fallback the box shows the value
     * that was used.
     */
    private static int parseInt(EditBox box, int min, int max, int fallback) {
        try {
            String value = box.m_94155_().trim();
            if (!value.matches("[0-9]+")) throw new Exception();
            int number = Integer.parseInt(value);
            if (number < min || number > max) throw new Exception();
            return number;
        } catch (Exception exception) {
            box.m_94144_(Integer.toString(fallback));
            return fallback;
        }
    }

    /**
     * Like parseInt but for decimals, with a comma allowed as the separator, so "2,5" becomes 2.5.
     * ".5", "5." and values outside 0–300 fall back.
     */
    private static double parseDouble(EditBox box, double min, double max, double fallback) {
        try {
            String value = box.m_94155_().trim().replace(',', '.');
            if (!value.matches("[0-9]+(?:\\.[0-9]+)?")) throw new Exception();
            double number = Double.parseDouble(value);
            if (number < min || number > max) throw new Exception();
            return number;
        } catch (Exception exception) {
            box.m_94144_(format(fallback));
            return fallback;
        }
    }

    /**
     * Whole numbers lose their fraction, so 25.0 shows as "25" while 2.5 stays "2.5".
     */
    private static String format(double value) {
        return Math.rint(value) == value ? Integer.toString((int) value) : Double.toString(value);
    }

    /**
     * Indexes follow ROW_KEYS order. Any index other than 0–3 reads resource save, which is entry
     * 4.
     */
    private static double getBase(int row) {
        return switch (row) {
            case 0 -> TaskSkillConfig.getCombatLootBasePercent();
            case 1 -> TaskSkillConfig.getCombatExperienceBasePercent();
            case 2 -> TaskSkillConfig.getFarmOutputBasePercent();
            case 3 -> TaskSkillConfig.getGatherOutputBasePercent();
            default -> TaskSkillConfig.getResourceSaveBasePercent();
        };
    }

    private static double getExtra(int row) {
        return switch (row) {
            case 0 -> TaskSkillConfig.getCombatLootExtraPercentPerLevel();
            case 1 -> TaskSkillConfig.getCombatExperienceExtraPercentPerLevel();
            case 2 -> TaskSkillConfig.getFarmOutputExtraPercentPerLevel();
            case 3 -> TaskSkillConfig.getGatherOutputExtraPercentPerLevel();
            default -> TaskSkillConfig.getResourceSaveExtraPercentPerLevel();
        };
    }

    private static void setBase(int row, double value) {
        switch (row) {
            case 0 -> TaskSkillConfig.setCombatLootBasePercent(value);
            case 1 -> TaskSkillConfig.setCombatExperienceBasePercent(value);
            case 2 -> TaskSkillConfig.setFarmOutputBasePercent(value);
            case 3 -> TaskSkillConfig.setGatherOutputBasePercent(value);
            default -> TaskSkillConfig.setResourceSaveBasePercent(value);
        }
    }

    private static void setExtra(int row, double value) {
        switch (row) {
            case 0 -> TaskSkillConfig.setCombatLootExtraPercentPerLevel(value);
            case 1 -> TaskSkillConfig.setCombatExperienceExtraPercentPerLevel(value);
            case 2 -> TaskSkillConfig.setFarmOutputExtraPercentPerLevel(value);
            case 3 -> TaskSkillConfig.setGatherOutputExtraPercentPerLevel(value);
            default -> TaskSkillConfig.setResourceSaveExtraPercentPerLevel(value);
        }
    }

    private static Component enabledLabel() {
        return Component.m_237110_("config.maid_upgrades.tasks.enabled", Component.m_237115_(TaskSkillConfig.isEnabled() ? "config.maid_upgrades.enabled" : "config.maid_upgrades.disabled"));
    }

    private static Component fireworksLabel() {
        return Component.m_237110_("config.maid_upgrades.tasks.fireworks", Component.m_237115_(TaskSkillConfig.levelUpFireworks() ? "config.maid_upgrades.enabled" : "config.maid_upgrades.disabled"));
    }
}
