package com.obrera.maidupgrades.home;

import net.minecraft.client.gui.components.Button;

/**
 * Shared press handler that does nothing.
 */
public final class MaidNoopPress implements Button.OnPress {
    @Override
    public void m_93750_(Button button) {
    }
}
