// Stand-in for Minecraft's SoundEvents: the sounds the mod plays on a level-up.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11928_ = new SoundEvent(new ResourceLocation("entity.firework_rocket.blast"));
    public static final SoundEvent f_11932_ = new SoundEvent(new ResourceLocation("entity.firework_rocket.launch"));
    public static final SoundEvent f_12513_ = new SoundEvent(new ResourceLocation("entity.enderman.teleport"));

    private SoundEvents() {
    }
}
