// Stand-in for Minecraft's InteractionHand: main hand or offhand.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
