// Stand-in for the maid host's player power capability: each player's power points, at most 5.
package com.github.tartaricacid.touhoulittlemaid.capability;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class PowerCapability {
    /** Attached per player (by UUID), so the integrated server and its client see the same value. */
    private static final Map<UUID, PowerCapability> PLAYERS = new ConcurrentHashMap<>();
    private float power;

    public static Optional<PowerCapability> of(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        return Optional.of(PLAYERS.computeIfAbsent(player.m_20148_(), id -> new PowerCapability()));
    }

    public float get() {
        return power;
    }

    public void set(float points) {
        this.power = Math.max(0.0F, Math.min(points, 5.0F));
    }

    public void add(float points) {
        this.power = Math.max(0.0F, Math.min(this.power + points, 5.0F));
    }

    public void min(float points) {
        this.power = Math.max(0.0F, this.power - points);
    }
}
