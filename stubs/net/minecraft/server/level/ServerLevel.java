// Stand-in for Minecraft's ServerLevel: the server side of a dimension, with its server, clock and particle sends.
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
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
                    sent++;
                }
            }
        }
        return sent;
    }
}
