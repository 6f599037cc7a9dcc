// Stand-in for the maid host's power command: gets, sets, adds or takes a player's power, with values from 0 to 5.
package com.github.tartaricacid.touhoulittlemaid.command.subcommand;

import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability;

import net.minecraft.server.level.ServerPlayer;

public final class PowerCommand {
    private final float minValue;
    private final float maxValue;

    private PowerCommand(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** The command as the host registers it: its power argument accepts 0 to 5. */
    public static PowerCommand get() {
        return new PowerCommand(0.0F, 5.0F);
    }

    /** Runs "power get|set|add|min <value>" on the player and returns the feedback line. */
    public String execute(ServerPlayer player, String action, float value) {
        if (!"get".equals(action) && (value < minValue || value > maxValue)) {
            return "Power must be between " + minValue + " and " + maxValue + ", found " + value;
        }
        PowerCapability power = PowerCapability.of(player).orElseThrow();
        switch (action) {
            case "get" -> {
            }
            case "set" -> power.set(value);
            case "add" -> power.add(value);
            case "min" -> power.min(value);
            default -> {
                return "Unknown power action: " + action;
            }
        }
        return "Power: " + power.get();
    }
}
