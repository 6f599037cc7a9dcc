// Stand-in for Minecraft's MinecraftServer: the integrated server that the server levels and players belong to.
package net.minecraft.server;

public class MinecraftServer {
}
