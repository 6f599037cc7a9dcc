/*
 * Shows a settings screen for the rescue amulet: on/off toggles for particles, sounds and
 * messages, an intensity cycle, a starter-amulet toggle, then reset and back. Each button's lambda
 * changes MaidUpgradesConfig, calls refreshLabels so every label is rebuilt from current config
 * values, then saves. Leaving through the back button or m_7379_ goes via closeScreen, which saves
 * again and passes the parent to m_91152_.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.MaidUpgradesConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AmuletConfigScreen extends Screen {
    private final Screen parent;

    private Button particlesButton;
    private Button soundsButton;
    private Button messagesButton;
    private Button intensityButton;
    private Button starterButton;

    public AmuletConfigScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.amulet.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        int buttonWidth = 260;
        int x = (this.f_96543_ - buttonWidth) / 2;
        // y never goes above 44, which keeps the rows clear of the description drawn at 38. With
        // f_96544_ of 240 it is max(44, 30) = 44; with 400 it is 110.
        int y = Math.max(44, this.f_96544_ / 2 - 90);

        // Rows sit 24 apart for 20-high buttons, leaving a gap of 4 between them.
        particlesButton = addButton(Button.m_253074_(particlesLabel(), button -> {
            MaidUpgradesConfig.setRescueParticles(!MaidUpgradesConfig.rescueParticles());
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(x, y, buttonWidth, 20).m_253136_());

        soundsButton = addButton(Button.m_253074_(soundsLabel(), button -> {
            MaidUpgradesConfig.setRescueSounds(!MaidUpgradesConfig.rescueSounds());
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(x, y + 24, buttonWidth, 20).m_253136_());

        messagesButton = addButton(Button.m_253074_(messagesLabel(), button -> {
            MaidUpgradesConfig.setRescueMessages(!MaidUpgradesConfig.rescueMessages());
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(x, y + 48, buttonWidth, 20).m_253136_());

        intensityButton = addButton(Button.m_253074_(intensityLabel(), button -> {
            MaidUpgradesConfig.cycleRescueIntensity();
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(x, y + 72, buttonWidth, 20).m_253136_());

        starterButton = addButton(Button.m_253074_(starterLabel(), button -> {
            MaidUpgradesConfig.setStarterAmulet(!MaidUpgradesConfig.starterAmulet());
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(x, y + 96, buttonWidth, 20).m_253136_());

        // The two bottom buttons are 126 wide with an 8 gap, filling the same 260 as the rows.
        // They start at y + 130, which is 14 past the fifth row's end at y + 116.
        addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.reset"), button -> {
            // Reset can change every amulet setting, which is why each handler refreshes all five
            // labels rather than only its own.
            MaidUpgradesConfig.resetAmuletDefaults();
            refreshLabels();
            MaidUpgradesConfig.save();
        }).m_252987_(x, y + 130, 126, 20).m_253136_());
        addButton(Button.m_253074_(Component.m_237115_("gui.back"), button -> closeScreen())
                .m_252987_(x + 134, y + 130, 126, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // The title's x comes from a fixed 200 offset, not from the text's measured width.
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_96543_ - 200) / 2, 20, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.amulet.description"),
                20, 38, 0xA0A0A0, false);
        // super is called after the background and text, so what it draws comes on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        closeScreen();
    }

    private Button addButton(Button button) {
        return this.m_142416_(button);
    }

    private void closeScreen() {
        MaidUpgradesConfig.save();
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * The null checks cover a call made before m_7856_ has created the buttons.
     */
    private void refreshLabels() {
        if (particlesButton != null) particlesButton.m_93666_(particlesLabel());
        if (soundsButton != null) soundsButton.m_93666_(soundsLabel());
        if (messagesButton != null) messagesButton.m_93666_(messagesLabel());
        if (intensityButton != null) intensityButton.m_93666_(intensityLabel());
        if (starterButton != null) starterButton.m_93666_(starterLabel());
    }

    private static Component particlesLabel() {
        return Component.m_237110_("config.maid_upgrades.amulet.particles", booleanValue(MaidUpgradesConfig.rescueParticles()));
    }

    private static Component soundsLabel() {
        return Component.m_237110_("config.maid_upgrades.amulet.sounds", booleanValue(MaidUpgradesConfig.rescueSounds()));
    }

    private static Component messagesLabel() {
        return Component.m_237110_("config.maid_upgrades.amulet.messages", booleanValue(MaidUpgradesConfig.rescueMessages()));
    }

    private static Component starterLabel() {
        return Component.m_237110_("config.maid_upgrades.amulet.starter", booleanValue(MaidUpgradesConfig.starterAmulet()));
    }

    private static Component intensityLabel() {
        // The intensity value is appended to a translation key, so each value rescueIntensity can
        // return needs a matching config.maid_upgrades.intensity.<value> entry.
        return Component.m_237110_("config.maid_upgrades.amulet.intensity",
                Component.m_237115_("config.maid_upgrades.intensity." + MaidUpgradesConfig.rescueIntensity()));
    }

    private static Component booleanValue(boolean value) {
        // Uses the shared options.on and options.off keys, not mod-specific ones.
        return Component.m_237115_(value ? "options.on" : "options.off");
    }
}
