// Stand-in for Minecraft's ServerPlayer: a player on the server with its game mode; what the server sends its client is kept (system messages also printed).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    /** What the server sent to this player's client (messages, particles, sounds, ...), kept in place of a connection. */
    public final List<Object> sent = new CopyOnWriteArrayList<>();

    /** A particle packet as sent to the client. */
    public record Particles(ParticleOptions particle, double x, double y, double z, int count) {
    }

    /** A block-crack stage as sent to the client (-1 clears the overlay of that breaker). */
    public record BlockDestruction(int breakerId, BlockPos pos, int progress) {
    }

    /** A sound packet as sent to the client. */
    public record Sound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public void m_213846_(Component message) {
        sent.add(message);
        System.out.println("[to " + getGameProfile().getName() + "] " + message.getString());
    }
}
