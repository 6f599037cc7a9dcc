/*
 * Shows a grid of yes/no toggles with one row per BehaviorMode and four columns, each flipping
 * BehaviorProfileConfig.get(mode, col). Above the grid, a master toggle flips
 * SystemFeatureConfig's behavior flag, whose setter writes its file at once. Grid clicks only
 * change BehaviorProfileConfig; that file is written in close, reached from the back button and
 * from m_7379_. m_88315_ draws with the left, rowY, labelW and colW values set in m_7856_, so it
 * relies on that layout having run.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.behavior.BehaviorMode;
import com.obrera.maidupgrades.config.BehaviorProfileConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class BehaviorSystemConfigScreen extends Screen {
    private final Screen parent;
    private Button enabledButton;
    /**
     * The icon switch covers four BehaviorMode constants with no default, so ordinal-indexed rows
     * fit this 4 by 4 array.
     */
    private final Button[][] toggles = new Button[4][4];

    private int left;
    private int rowY;
    private int labelW;
    private int colW;

    public BehaviorSystemConfigScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.behavior_config.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        int w = Math.min(720, this.f_96543_ - 24);
        left = (this.f_96543_ - w) / 2;
        labelW = 180;
        // The width left after the 180 label column is split in four; at w = 720 each column is
        // 135.
        colW = (w - labelW) / 4;
        // rowY is at least 120, so the master toggle at rowY - 62 (58 at minimum) stays below the
        // description drawn at 40.
        rowY = Math.max(120, (this.f_96544_ - 250) / 2);

        // The setter writes the file at once; close saves again.
        enabledButton = add(Button.m_253074_(enabledLabel(), button -> {
            SystemFeatureConfig.setBehaviorEnabled(!SystemFeatureConfig.behaviorEnabled());
            // Only this button's label is rebuilt, since no other label reads this flag.
            button.m_93666_(enabledLabel());
        }).m_252987_(left, rowY - 62, w, 20).m_253136_());

        for (BehaviorMode mode : BehaviorMode.values()) {
            int row = mode.ordinal();
            for (int col = 0; col < 4; col++) {
                // Copy of the loop counter for the click handler to capture.
                int finalCol = col;
                // Each toggle is inset 5 on both sides of its column: it starts at x + 5 and is
                // colW - 10 wide.
                toggles[row][col] = add(Button.m_253074_(yesNo(BehaviorProfileConfig.get(mode, col)), button -> {
                    BehaviorProfileConfig.set(mode, finalCol, !BehaviorProfileConfig.get(mode, finalCol));
                    // The label is read back from config after the write, so it shows what get
                    // returns rather than a locally negated value.
                    button.m_93666_(yesNo(BehaviorProfileConfig.get(mode, finalCol)));
                }).m_252987_(left + labelW + col * colW + 5, rowY + row * 34, colW - 10, 20).m_253136_());
            }
        }
        // The four rows end at rowY + 136 (4 × 34), and the back button sits 18 below that.
        add(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), button -> close())
                .m_252987_(left + w / 2 - 60, rowY + 136 + 18, 120, 20).m_253136_());
    }

    private Button add(Button button) {
        return m_142416_(button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.behavior_config.title"), 20, 20, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.behavior_config.description2"), 20, 40, 0xA0A0A0, false);
        String[] headers = {
                "config.maid_upgrades.behavior.column.combat_ai",
                "config.maid_upgrades.behavior.column.attacks",
                "config.maid_upgrades.behavior.column.special_move",
                "config.maid_upgrades.behavior.column.auto_attack"
        };
        for (int col = 0; col < headers.length; col++) {
            // Header x uses + 7, two past the toggles' + 5 inset.
            graphics.m_280614_(this.f_96547_, Component.m_237115_(headers[col]), left + labelW + col * colW + 7, rowY - 28, 0xC0C0C0, false);
        }

        for (BehaviorMode mode : BehaviorMode.values()) {
            int y = rowY + mode.ordinal() * 34;
            // Draws a 16 by 16 vanilla item texture at the row's left, with the mode name to its
            // right at left + 30.
            graphics.m_280163_(icon(mode), left + 8, y + 2, 0, 0, 16, 16, 16, 16);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.maid_upgrades.behavior." + mode.id), left + 30, y + 6, 0xFFFFFF, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        close();
    }

    private void close() {
        BehaviorProfileConfig.save();
        SystemFeatureConfig.save();
        // The screen switch is skipped when f_96541_ is null, but both configs are saved either
        // way.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    private static Component yesNo(boolean value) {
        return Component.m_237115_(value ? "config.maid_upgrades.yes" : "config.maid_upgrades.no");
    }

    private static Component enabledLabel() {
        return Component.m_237110_(
                "config.maid_upgrades.behavior_config.enabled",
                Component.m_237115_(SystemFeatureConfig.behaviorEnabled()
                        ? "config.maid_upgrades.enabled"
                        : "config.maid_upgrades.disabled")
        );
    }

    private static ResourceLocation icon(BehaviorMode mode) {
        return switch (mode) {
            case AGGRESSIVE -> new ResourceLocation("minecraft", "textures/item/diamond_sword.png");
            case TIMID -> new ResourceLocation("minecraft", "textures/item/feather.png");
            case COWARD -> new ResourceLocation("minecraft", "textures/item/rabbit_foot.png");
            case OBEDIENT -> new ResourceLocation("minecraft", "textures/item/name_tag.png");
        };
    }
}
