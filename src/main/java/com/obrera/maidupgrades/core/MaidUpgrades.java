/*
 * Mod entry point. The constructor registers items on the mod event bus and sets up networking. It
 * loads the migrated upgrade config before the projectile protection config. The config screen is
 * registered only on the client distribution.
 */
package com.obrera.maidupgrades.core;

import com.obrera.maidupgrades.config.ProjectileProtectionConfig;
import com.obrera.maidupgrades.upgrades.network.ModNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(MaidUpgrades.MOD_ID)
public final class MaidUpgrades {
    public static final String MOD_ID = "maid_upgrades";

    public MaidUpgrades() {
        ModItems.register(FMLJavaModLoadingContext.get().getModEventBus());
        ModNetwork.register();
        ConfigMigrationFix.load();
        ProjectileProtectionConfig.load();

        if (FMLEnvironment.dist == Dist.CLIENT) {
            MaidUpgradesClient.registerConfigScreen();
        }
    }
}
