/*
 * Edits the home feature switch and, when that switch is on, two letter keys held in
 * GameplayKeyConfig; both configs are saved in close. Building the buttons reads
 * SystemFeatureConfig.homeEnabled() once. So toggling the feature replaces the screen with a fresh
 * instance, while a key change only relabels the stored middle button in place. left and top are
 * kept in fields because m_88315_ places its labels and warning against the same anchors the
 * buttons use.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.GameplayKeyConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class HomeSystemConfigScreen extends Screen {
    private final Screen parent;
    /**
     * These are the middle key buttons, kept so they can be relabeled after a change. They stay
     * null when the feature is off, because addKeyControls is then skipped.
     */
    private Button remoteValue;
    private Button stopValue;
    private int left;
    private int top;

    public HomeSystemConfigScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.home_config.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        // For example, f_96543_ of 600 gives a controlWidth of 520 and left of 40. f_96543_ of 200
        // gives the floor of 240 and left of -20.
        int controlWidth = Math.min(520, Math.max(240, this.f_96543_ - 30));
        this.left = (this.f_96543_ - controlWidth) / 2;
        // For example, f_96544_ of 300 gives a top of 85; any value below 246 falls back to 58.
        this.top = Math.max(58, this.f_96544_ / 2 - 65);

        // The toggle writes the flipped value and then reopens the screen. This is needed because
        // the key rows and the back button position were fixed when these buttons were built.
        this.add(Button.m_253074_(enabledLabel(), pressed -> {
            SystemFeatureConfig.setHomeEnabled(!SystemFeatureConfig.homeEnabled());
            this.reopen();
        }).m_252987_(this.left, this.top, controlWidth, 20).m_253136_());

        if (SystemFeatureConfig.homeEnabled()) {
            this.addKeyControls(this.top + 72);
        }

        // When enabled, the key rows sit at top+72 and top+104 and the hint line at top+133, so
        // back goes to top+150. When disabled, back sits just under the three-line warning that
        // starts at top+28.
        int doneY = SystemFeatureConfig.homeEnabled() ? this.top + 150 : this.top + 76;
        this.add(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), pressed -> this.close())
                .m_252987_(this.left + controlWidth / 2 - 60, doneY, 120, 20).m_253136_());
    }

    /**
     * Each row is '<' (28 wide), then the current key (56 wide, 32 in), then '>' (28 wide, 92 in),
     * starting 300 right of left; rows are 32 apart. Pressing the middle button steps forward just
     * like '>'. Each press writes the new letter to GameplayKeyConfig and then relabels only that
     * row's value button.
     */
    private void addKeyControls(int y) {
        int rightButtons = this.left + 300;
        this.add(Button.m_253074_(Component.m_237113_("<"), pressed -> {
            GameplayKeyConfig.setRemoteKey(GameplayKeyConfig.previousLetter(GameplayKeyConfig.remoteKey()));
            this.refreshRemote();
        }).m_252987_(rightButtons, y, 28, 20).m_253136_());
        this.remoteValue = this.add(Button.m_253074_(key(GameplayKeyConfig.remoteKey()), pressed -> {
            GameplayKeyConfig.setRemoteKey(GameplayKeyConfig.nextLetter(GameplayKeyConfig.remoteKey()));
            this.refreshRemote();
        }).m_252987_(rightButtons + 32, y, 56, 20).m_253136_());
        this.add(Button.m_253074_(Component.m_237113_(">"), pressed -> {
            GameplayKeyConfig.setRemoteKey(GameplayKeyConfig.nextLetter(GameplayKeyConfig.remoteKey()));
            this.refreshRemote();
        }).m_252987_(rightButtons + 92, y, 28, 20).m_253136_());

        this.add(Button.m_253074_(Component.m_237113_("<"), pressed -> {
            GameplayKeyConfig.setStopKey(GameplayKeyConfig.previousLetter(GameplayKeyConfig.stopKey()));
            this.refreshStop();
        }).m_252987_(rightButtons, y + 32, 28, 20).m_253136_());
        this.stopValue = this.add(Button.m_253074_(key(GameplayKeyConfig.stopKey()), pressed -> {
            GameplayKeyConfig.setStopKey(GameplayKeyConfig.nextLetter(GameplayKeyConfig.stopKey()));
            this.refreshStop();
        }).m_252987_(rightButtons + 32, y + 32, 56, 20).m_253136_());
        this.add(Button.m_253074_(Component.m_237113_(">"), pressed -> {
            GameplayKeyConfig.setStopKey(GameplayKeyConfig.nextLetter(GameplayKeyConfig.stopKey()));
            this.refreshStop();
        }).m_252987_(rightButtons + 92, y + 32, 28, 20).m_253136_());
    }

    private Button add(Button button) {
        return this.m_142416_(button);
    }

    /**
     * Relabels from the config value rather than from the press, so the button shows what
     * GameplayKeyConfig now holds.
     */
    private void refreshRemote() {
        if (this.remoteValue != null)
            this.remoteValue.m_93666_(key(GameplayKeyConfig.remoteKey()));
    }

    private void refreshStop() {
        if (this.stopValue != null)
            this.stopValue.m_93666_(key(GameplayKeyConfig.stopKey()));
    }

    /**
     * Builds a new instance with the same parent, so back still leads to the original parent after
     * any number of toggles.
     */
    private void reopen() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new HomeSystemConfigScreen(this.parent));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        graphics.m_280614_(this.f_96547_, this.f_96539_, 20, 20, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("config.maid_upgrades.home_config.description"), 20, 40, 0xA0A0A0, false);
        this.renderExperimentalWarning(graphics, this.left + 8, this.top + 28);

        // Checks the live config, which matches the buttons because every toggle goes through
        // reopen. The labels at y+6 and y+38 sit inside the 20-high button rows at y and y+32.
        if (SystemFeatureConfig.homeEnabled()) {
            int y = this.top + 72;
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("config.maid_upgrades.home_config.remote_key"), this.left + 8, y + 6, 0xFFFFFF,
                    false);
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("config.maid_upgrades.home_config.stop_key"), this.left + 8, y + 38, 0xFFFFFF,
                    false);
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("config.maid_upgrades.home_config.key_hint"), this.left + 8, y + 61, 0x808080,
                    false);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.close();
    }

    /**
     * Saves both configs before switching screens, so the back button and m_7379_ both persist the
     * edits.
     */
    private void close() {
        GameplayKeyConfig.save();
        SystemFeatureConfig.save();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /**
     * Builds the toggle text as a translatable key, with the enabled or disabled text passed as
     * its argument.
     */
    private static Component enabledLabel() {
        MutableComponent state = Component.m_237115_(
                SystemFeatureConfig.homeEnabled() ? "config.maid_upgrades.enabled" : "config.maid_upgrades.disabled");
        return Component.m_237110_("config.maid_upgrades.home_config.enabled", state);
    }

    private static Component key(int keyCode) {
        return Component.m_237113_(GameplayKeyConfig.keyName(keyCode));
    }

    private void renderExperimentalWarning(GuiGraphics graphics, int x, int y) {
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("config.maid_upgrades.experimental_warning.1"), x, y, 0xFFD24A, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("config.maid_upgrades.experimental_warning.2"), x, y + 11, 0xFFD24A, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("config.maid_upgrades.experimental_warning.3"), x, y + 22, 0xFFD24A, false);
    }
}
