package com.obrera.maidupgrades;

import launcher.Launcher;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Boots the mod before any test class is loaded, so every class a mixin targets loads woven. */
public class BootBeforeTests implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        Launcher.boot(Dist.CLIENT);
    }
}
