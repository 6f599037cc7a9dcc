/*
 * Builds a settings screen with one master switch and seven yes/no toggles, each read and written
 * through ProjectileProtectionConfig. Row index i ties together LABELS[i], TIPS[i], get(i), set(i)
 * and buttons[i], so all five must keep the same order. Each click flips the stored value, saves
 * at once, and relabels only the clicked button. m_7856_ computes the layout fields, and m_88315_
 * reuses them to place labels and tooltip areas beside the buttons. Closing saves once more and
 * returns to the parent screen.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.ProjectileProtectionConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ProjectileProtectionConfigScreen extends Screen {
    private final Screen parent;
    private Button enabledButton;
    /**
     * One toggle per row, sized to match LABELS, TIPS, the loop bound 7 and the seven cases in get
     * and set; adding a row means changing all of them.
     */
    private final Button[] buttons = new Button[7];
    /**
     * Layout values are set in m_7856_ and read by m_88315_, so drawing relies on m_7856_ having
     * run first.
     */
    private int left;
    private int rowY;
    private int labelW;
    private int rowH;

    /**
     * Order matters: index 0 is the owner and index 6 is the no-damage case, matching the switch
     * cases in get and set.
     */
    private static final String[] LABELS = {
            "config.maid_upgrades.projectiles.owner",
            "config.maid_upgrades.projectiles.other_players",
            "config.maid_upgrades.projectiles.allied_mobs",
            "config.maid_upgrades.projectiles.enemy_mobs",
            "config.maid_upgrades.projectiles.ownerless",
            "config.maid_upgrades.projectiles.with_effects",
            "config.maid_upgrades.projectiles.no_damage"
    };

    /**
     * Parallel to LABELS: TIPS[i] is shown while hovering the label of row i.
     */
    private static final String[] TIPS = {
            "config.maid_upgrades.projectiles.tip.owner",
            "config.maid_upgrades.projectiles.tip.other_players",
            "config.maid_upgrades.projectiles.tip.allied_mobs",
            "config.maid_upgrades.projectiles.tip.enemy_mobs",
            "config.maid_upgrades.projectiles.tip.ownerless",
            "config.maid_upgrades.projectiles.tip.with_effects",
            "config.maid_upgrades.projectiles.tip.no_damage"
    };

    public ProjectileProtectionConfigScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.projectiles.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        // Capped at 560, otherwise 15px margin per side; e.g. a 400px screen gives width 370, left
        // 15 and labelW 288.
        int width = Math.min(560, this.f_96543_ - 30);
        this.left = (this.f_96543_ - width) / 2;
        // The 82px held back is a 10px gap plus the 72px value button, so each value button ends
        // exactly at left + width.
        this.labelW = width - 82;
        this.rowH = 24;
        // Rows start no higher than y 100, so the master switch at rowY - 46 sits below the
        // description line at y 40. On a tall screen the block of about 260px is centred
        // vertically.
        this.rowY = Math.max(100, (this.f_96544_ - 260) / 2);

        // The handler uses the enabledButton field, which add has assigned before any click can
        // arrive.
        enabledButton = add(Button.m_253074_(enabledLabel(), button -> {
            // Flips the master switch, writes it at once, then rebuilds the label so it shows the
            // new yes/no.
            ProjectileProtectionConfig.setEnabled(!ProjectileProtectionConfig.enabled());
            ProjectileProtectionConfig.save();
            enabledButton.m_93666_(enabledLabel());
        }).m_252987_(left, rowY - 46, width, 20).m_253136_());

        for (int i = 0; i < 7; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int index = i;
            // Row i sits at rowY + i * rowH; with rowY 100, row 3 is at y 172.
            buttons[i] = add(Button.m_253074_(yesNo(get(index)), button -> {
                set(index, !get(index));
                ProjectileProtectionConfig.save();
                button.m_93666_(yesNo(get(index)));
            }).m_252987_(left + labelW + 10, rowY + i * rowH, 72, 20).m_253136_());
        }

        // Placed 14px below the seventh row; with rowY 100 that is y 282, centred on a 120px
        // button.
        add(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), button -> close())
                .m_252987_(left + width / 2 - 60, rowY + 7 * rowH + 14, 120, 20).m_253136_());
    }

    private Button add(Button button) {
        return m_142416_(button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.projectiles.title"), 20, 20, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.projectiles.description"), 20, 40, 0xA0A0A0, false);
        // Column headings sit 17px above the first row and line up with the label and value
        // columns.
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.projectiles.column.protected"), left + 5, rowY - 17, 0xC0C0C0, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.projectiles.column.value"), left + labelW + 24, rowY - 17, 0xC0C0C0, false);

        for (int i = 0; i < 7; i++) {
            // The 6px offset places text inside the 20px button height of each 24px row.
            int y = rowY + i * rowH + 6;
            graphics.m_280614_(this.f_96547_, Component.m_237115_(LABELS[i]), left + 8, y, 0xFFFFFF, false);
            // The hit area covers only the label column and the 20px button height, so the 4px
            // gaps between rows show no tooltip.
            if (mouseX >= left && mouseX < left + labelW && mouseY >= rowY + i * rowH && mouseY < rowY + i * rowH + 20) {
                graphics.m_280666_(f_96547_, List.of(Component.m_237115_(TIPS[i])), mouseX, mouseY);
            }
        }
        // Called last, so the widgets are drawn after the label text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() { close(); }

    private void close() {
        // Toggles have already saved, but this saves again so every exit path ends with a write.
        ProjectileProtectionConfig.save();
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    private static Component enabledLabel() {
        return Component.m_237110_("config.maid_upgrades.projectiles.enabled", yesNo(ProjectileProtectionConfig.enabled()));
    }

    private static Component yesNo(boolean value) {
        return Component.m_237115_(value ? "config.maid_upgrades.yes" : "config.maid_upgrades.no");
    }

    /**
     * The default branch serves index 6 and any other out-of-range index.
     */
    private static boolean get(int index) {
        return switch (index) {
            case 0 -> ProjectileProtectionConfig.ownerPlayer();
            case 1 -> ProjectileProtectionConfig.otherPlayers();
            case 2 -> ProjectileProtectionConfig.alliedMobs();
            case 3 -> ProjectileProtectionConfig.enemyMobs();
            case 4 -> ProjectileProtectionConfig.ownerless();
            case 5 -> ProjectileProtectionConfig.effectProjectiles();
            default -> ProjectileProtectionConfig.noDamageProjectiles();
        };
    }

    /**
     * Same index mapping as get; any index other than 0–5 writes the no-damage setting.
     */
    private static void set(int index, boolean value) {
        switch (index) {
            case 0 -> ProjectileProtectionConfig.setOwnerPlayer(value);
            case 1 -> ProjectileProtectionConfig.setOtherPlayers(value);
            case 2 -> ProjectileProtectionConfig.setAlliedMobs(value);
            case 3 -> ProjectileProtectionConfig.setEnemyMobs(value);
            case 4 -> ProjectileProtectionConfig.setOwnerless(value);
            case 5 -> ProjectileProtectionConfig.setEffectProjectiles(value);
            default -> ProjectileProtectionConfig.setNoDamageProjectiles(value);
        }
    }
}
