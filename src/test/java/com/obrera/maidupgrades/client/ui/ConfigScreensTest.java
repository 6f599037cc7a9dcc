/*
 * Drives the mod's config screens the way a player would, starting from the factory registered for
 * the mod list's config button. Every navigation step re-renders the new screen through screen(),
 * so each screen visited is also checked for untranslated keys. The first test walks the whole
 * group, category and stat-detail tree and checks that back returns the exact same parent
 * instance. The second test presses controls and reads the properties files to see each change
 * stored. Both tests snapshot the config files first and restore them in finally, because the
 * screens write to those files.
 */
package com.obrera.maidupgrades.client.ui;

import static com.obrera.maidupgrades.config.ConfigFilesTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrera.maidupgrades.behavior.BehaviorMode;
import com.obrera.maidupgrades.config.BehaviorProfileConfig;
import com.obrera.maidupgrades.config.ConfigFilesTest;
import com.obrera.maidupgrades.config.FavorRequirementConfig;
import com.obrera.maidupgrades.config.GameplayKeyConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ConfigScreensTest {
    /**
     * Prefix shared by the mod's translation keys; screen() also treats any rendered text
     * containing it as an untranslated key.
     */
    private static final String C = "config.maid_upgrades.";
    private static Minecraft mc;

    @BeforeAll
    static void boot() {
        // A DemoWorld is built only when m_91087_ returns null, so a boot already done by an
        // earlier test class is reused; mc is read after that check.
        if (Minecraft.m_91087_() == null) {
            new DemoWorld();
        }
        mc = Minecraft.m_91087_();
    }

    @Test
    void everyScreenOpensFromTheModListButtonRendersTranslatedTextAndGoesBack() {
        // Taken before any setter runs, so the restore in finally also undoes setHomeEnabled and
        // every file the screens write.
        Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
        try {
            SystemFeatureConfig.setHomeEnabled(true);
            openRoot();
            // Each row holds one group key and then the category keys reached from that group's
            // screen.
            String[][] tree = {
                    {"group.progression", "category.stats", "category.favor", "category.tasks"},
                    {"group.gameplay", "category.projectiles", "category.demolition", "category.home_system", "category.behavior_system"},
                    {"group.items", "category.amulet"}};
            Screen root = screen();
            for (String[] group : tree) {
                press(C + group[0]);
                Screen category = screen();
                assertNotEquals(root, category);
                for (int i = 1; i < group.length; i++) {
                    press(C + group[i]);
                    Screen sub = screen();
                    // Only the first category of the progression group, stats, is checked one
                    // level deeper, through its attack stat button.
                    if (i == 1 && group[0].equals("group.progression")) {
                        pressStarting(t(C + "stat.attack"));
                        assertTrue(screen() instanceof StatDetailConfigScreen);
                        back();
                        // Back must hand over the same screen object, not a rebuilt copy; the same
                        // holds one and two levels up.
                        assertSame(sub, screen());
                    }
                    back();
                    assertSame(category, screen());
                }
                back();
                assertSame(root, screen());
            }
            // Done on the root closes the config screen entirely, so no screen is left open.
            press("gui.done");
            assertNull(mc.f_91080_);
        } finally {
            ConfigFilesTest.restore(saved);
        }
    }

    @Test
    void buttonsChangeTheirSettingInTheFiles() {
        Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
        try {
            SystemFeatureConfig.setStatsEnabled(true);
            openRoot();
            press(C + "group.progression");
            press(C + "category.stats");
            // Read before the press so the expected value is relative: a stored max of 5 must
            // become 6 after one press of "+".
            int max = Integer.parseInt(read("maid_upgrades.properties").getProperty("stat.attack.max"));
            pressStarting(t(C + "stat.attack"));
            press("+");
            assertEquals(max + 1, Integer.parseInt(read("maid_upgrades.properties").getProperty("stat.attack.max")));
            back();
            // Stats were enabled just above, so the toggle's label carries the translated
            // "enabled" text; pressing it must store false.
            press(t(C + "system.stats.enabled", t(C + "enabled")));
            assertEquals("false", read("maid_upgrades_systems.properties").getProperty("stats.enabled"));
            back();

            // Fixing the requirement at 1 makes the button label predictable; one press must store
            // 2.
            FavorRequirementConfig.setRequired(0, 1);
            press(C + "category.favor");
            press(t(C + "favor.required_value", 1));
            assertEquals("2", read("maid_upgrades_favor_requirements.properties").getProperty("required.0"));
            back();

            press(C + "category.tasks");
            // The edit box value is only checked after leaving the screen; 50 is stored as typed.
            widgets(EditBox.class).get(0).m_94144_("50");
            back();
            assertEquals("50", read("maid_upgrades_task_leveling.properties").getProperty("maxLevel"));
            press(C + "category.tasks");
            widgets(EditBox.class).get(0).m_94144_("51");
            back();
            // 51 is not kept: after leaving, the file reads 10 rather than 51.
            assertEquals("10", read("maid_upgrades_task_leveling.properties").getProperty("maxLevel"));
            back();

            press(C + "group.gameplay");
            press(C + "category.projectiles");
            boolean owner = Boolean.parseBoolean(read("maid_upgrades_projectiles.properties").getProperty("ownerPlayer"));
            // Buttons are picked by their position in the widget list, so a change in widget order
            // on these screens moves which setting is pressed.
            widgets(Button.class).get(1).m_5691_();
            assertEquals(!owner, Boolean.parseBoolean(read("maid_upgrades_projectiles.properties").getProperty("ownerPlayer")));
            back();

            press(C + "category.demolition");
            // The current value comes from SystemFeatureConfig, while the result is read from the
            // file after back, so both sources must agree.
            boolean demolition = SystemFeatureConfig.demolitionEnabled();
            widgets(Button.class).get(0).m_5691_();
            back();
            assertEquals(!demolition, Boolean.parseBoolean(read("maid_upgrades_systems.properties").getProperty("demolition.enabled")));

            SystemFeatureConfig.setHomeEnabled(false);
            // The stop key holds P, the code between O and Q; "<" on a remote key of Q gives O and
            // ">" gives Q back, so both steps skip the code the stop key already holds.
            GameplayKeyConfig.setStopKey(GLFW.GLFW_KEY_P);
            GameplayKeyConfig.setRemoteKey(GLFW.GLFW_KEY_Q);
            press(C + "category.home_system");
            press(t(C + "home_config.enabled", t(C + "disabled")));
            assertEquals("true", read("maid_upgrades_systems.properties").getProperty("home.enabled"));
            press("<");
            assertEquals(Integer.toString(GLFW.GLFW_KEY_O), read("maid_upgrades_home_keys.properties").getProperty("remote.key"));
            press(">");
            assertEquals(Integer.toString(GLFW.GLFW_KEY_Q), read("maid_upgrades_home_keys.properties").getProperty("remote.key"));
            back();

            press(C + "category.behavior_system");
            boolean attacks = BehaviorProfileConfig.attacks(BehaviorMode.TIMID);
            widgets(Button.class).get(1 + 4 + 1).m_5691_(); // row TIMID, column attacks
            assertEquals(!attacks, Boolean.parseBoolean(read("maid_upgrades_behavior_profiles.properties").getProperty("timid.attacks")));
            back();
            back();

            press(C + "group.items");
            press(C + "category.amulet");
            String intensity = read("maid_upgrades.properties").getProperty("rescueIntensity");
            press(t(C + "amulet.intensity", t(C + "intensity." + intensity)));
            // Each press moves the intensity one step through the range 0 to 2: a stored 2 becomes
            // (2 + 1) % 3 = 0.
            assertEquals((Integer.parseInt(intensity) + 1) % 3,
                    Integer.parseInt(read("maid_upgrades.properties").getProperty("rescueIntensity")));
        } finally {
            ConfigFilesTest.restore(saved);
        }
    }

    /** Opens the root screen through the factory the mod registered for the mod list's config button. */
    private static void openRoot() {
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        // The factory is called with a null parent screen.
        mc.m_91152_(factory.screenFunction().apply(mc, null));
        assertTrue(screen() instanceof MaidUpgradesConfigScreen);
    }

    /** The open screen, rendered once: all its text must have come through the lang files. */
    private static Screen screen() {
        Screen screen = mc.f_91080_;
        GuiGraphics graphics = new GuiGraphics();
        // Rendered once at mouse position 0, 0 with partial tick 0; the strings collected by the
        // GuiGraphics are what is checked below.
        screen.m_88315_(graphics, 0, 0, 0F);
        assertFalse(graphics.strings().isEmpty());
        for (String text : graphics.strings()) {
            // Text still containing the mod prefix, "gui." or "options." means a key was drawn
            // without a translation; the failing text is the assertion message.
            assertFalse(text.contains(C) || text.contains("gui.") || text.contains("options."), text);
        }
        return screen;
    }

    private static void back() {
        List<Button> buttons = widgets(Button.class);
        // Back buttons carry either the mod's own back label or the game's, so both translations
        // are accepted and the first match is pressed.
        Button back = buttons.stream().filter(b -> b.m_6035_().getString().equals(t(C + "back"))
                || b.m_6035_().getString().equals(t("gui.back"))).findFirst().orElseThrow();
        back.m_5691_();
        // The screen reached by back is rendered and checked just like any screen reached by a
        // press.
        screen();
    }

    /** Presses the first button whose label is the text, or the translation of the key. */
    private static void press(String textOrKey) {
        press(t(textOrKey), false);
    }

    private static void pressStarting(String text) {
        press(text, true);
    }

    private static void press(String label, boolean prefix) {
        // The prefix form matches buttons whose label only starts with the text, as with the stat
        // buttons opened through pressStarting.
        widgets(Button.class).stream().filter(b -> prefix ? b.m_6035_().getString().startsWith(label)
                : b.m_6035_().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label + " on " + mc.f_91080_))
                .m_5691_();
        // Done closes the screen, leaving nothing to render, so the check runs only while a screen
        // is still open.
        if (mc.f_91080_ != null) {
            screen();
        }
    }

    private static <T> List<T> widgets(Class<T> type) {
        // Keeps the order of the screen's m_6702_ list, which the index-based presses in the tests
        // depend on.
        return mc.f_91080_.m_6702_().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static String t(String key, Object... args) {
        // Arguments are formatted into the translation, and the plain string is what button labels
        // are compared against.
        return Component.m_237110_(key, args).getString();
    }
}
