package com.obrera.maidupgrades.client.ui;

import net.minecraft.client.gui.components.Button;

/**
 * Coordinates TLM's 3 side-tab openers (stats / home / behavior) so that
 * at most one is "open" at a time.
 *
 * The click semantics depend on what's currently considered open:
 * - If the clicked tab *is* considered open: toggle close of that tab only.
 * - Otherwise: simulate-close whatever is open, then trigger the clicked
 *   tab with its original click handler.
 */
public final class MaidSideTabExclusivity {
    private static final String STATS = "stats";
    private static final String HOME = "home";
    private static final String BEHAVIOR = "behavior";

    private static Button statsButton;
    private static Button homeButton;
    private static Button behaviorButton;

    private static Button.OnPress statsOriginal;
    private static Button.OnPress homeOriginal;
    private static Button.OnPress behaviorOriginal;

    /** Currently-considered-open tab, or null if nothing known to be open. */
    private static String openTab;

    private MaidSideTabExclusivity() {
    }

    public static Button.OnPress wrapStats(Button.OnPress original) {
        // Each wrapper routes clicks through the shared gate under its tab key, keeping the
        // original handler for the actual toggle.
        return button -> handle(STATS, button, original);
    }

    public static Button.OnPress wrapHome(Button.OnPress original) {
        return button -> handle(HOME, button, original);
    }

    public static Button.OnPress wrapBehavior(Button.OnPress original) {
        return button -> handle(BEHAVIOR, button, original);
    }

    public static void registerStats(Button button, Button.OnPress original) {
        statsButton = button;
        statsOriginal = original;
        // Any registration clears openTab, so after a screen is rebuilt no tab is assumed open.
        openTab = null;
    }

    public static void registerHome(Button button, Button.OnPress original) {
        homeButton = button;
        homeOriginal = original;
        openTab = null;
    }

    public static void registerBehavior(Button button, Button.OnPress original) {
        behaviorButton = button;
        behaviorOriginal = original;
        openTab = null;
    }

    private static void handle(String tab, Button button, Button.OnPress original) {
        // The clicked tab is considered open, so its own handler is run again, toggling it closed.
        if (tab.equals(openTab)) {
            // Tab is considered open → close it.
            original.m_93750_(button);
            openTab = null;
            return;
        }

        // Close whatever is considered open (if it's a tab we know about).
        if (STATS.equals(openTab) && statsOriginal != null && statsButton != null) {
            statsOriginal.m_93750_(statsButton);
        } else if (HOME.equals(openTab) && homeOriginal != null && homeButton != null) {
            homeOriginal.m_93750_(homeButton);
        } else if (BEHAVIOR.equals(openTab) && behaviorOriginal != null && behaviorButton != null) {
            behaviorOriginal.m_93750_(behaviorButton);
        }
        // Open the clicked tab.
        original.m_93750_(button);
        // Only toggles made through these wrappers are tracked in openTab.
        openTab = tab;
    }
}
