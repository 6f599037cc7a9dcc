// Stand-in for Minecraft's ServerLevel: the server side of a dimension, with its server, clock, and what it sends to nearby players.
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public Iterable<Entity> m_8583_() {
        return loadedEntities();
    }

    // One server tick: the clock advances, every entity in the level ticks, then removed entities leave.
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (Entity entity : loadedEntities()) {
            if (!entity.m_213877_()) {
                entity.m_8119_();
            }
        }
        loadedEntities();
    }

    // Returns how many players were close enough (32 blocks) to be sent the particles.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (Entity entity : loadedEntities()) {
            if (entity instanceof ServerPlayer player) {
                double ox = player.m_20185_() - x;
                double oy = player.m_20186_() - y;
                double oz = player.m_20189_() - z;
                if (ox * ox + oy * oy + oz * oz <= 32.0D * 32.0D) {
                    player.sent.add(new ServerPlayer.Particles(particle, x, y, z, count));
                    sent++;
                }
            }
        }
        return sent;
    }

    // The crack stage of a block being broken is sent to every player within 32 blocks but the breaker.
    @Override
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
        for (Entity entity : loadedEntities()) {
            if (entity instanceof ServerPlayer player && player.m_19879_() != breakerId) {
                double ox = player.m_20185_() - (pos.m_123341_() + 0.5D);
                double oy = player.m_20186_() - (pos.m_123342_() + 0.5D);
                double oz = player.m_20189_() - (pos.m_123343_() + 0.5D);
                if (ox * ox + oy * oy + oz * oz < 32.0D * 32.0D) {
                    player.sent.add(new ServerPlayer.BlockDestruction(breakerId, pos, progress));
                }
            }
        }
    }

    // A sound is sent to every player in hearing range (16 blocks, more when louder) but the one who caused it.
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0D * Math.max(1.0F, volume);
        for (Entity entity : loadedEntities()) {
            if (entity instanceof ServerPlayer player && player != except) {
                double ox = player.m_20185_() - x;
                double oy = player.m_20186_() - y;
                double oz = player.m_20189_() - z;
                if (ox * ox + oy * oy + oz * oz > range * range) {
                    continue;
                }
                player.sent.add(new ServerPlayer.Sound(sound, source, x, y, z, volume, pitch));
            }
        }
    }
}
