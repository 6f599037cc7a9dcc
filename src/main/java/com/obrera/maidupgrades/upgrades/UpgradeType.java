/*
 * Defines the six maid upgrade kinds. Each one sets which attribute it affects, its modifier UUID,
 * and tunable amount, max level and cost limits. amount, max and baseCost are mutable,
 * process-wide values that config code overwrites through applyConfiguredValues. The
 * construction-time values are kept as defaults to fall back on. ModNetwork sends ordinal() and
 * UpgradePacket indexes values() with it, so the order of the constants is part of the network
 * format.
 */
package com.obrera.maidupgrades.upgrades;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public enum UpgradeType {
    /**
     * Arguments in order are id, attribute, amount per level, max level, base cost, modifier UUID,
     * amount step, minimum amount and maximum amount.
     */
    ATTACK("attack", Attributes.f_22281_, 0.5D, 20, 40, UUID.fromString("5db2da17-d755-4dad-b71a-67c26a171ffa"), 0.1D, 0.1D, 20.0D),
    SPEED("speed", Attributes.f_22279_, 0.05D, 10, 60, UUID.fromString("4ec3b9e8-30d4-4f43-aaf4-dff23f532cda"), 0.001D, 0.001D, 0.1D),
    ARMOR("armor", Attributes.f_22284_, 0.5D, 20, 50, UUID.fromString("572b0fc1-a9bb-4208-985d-b9a9532bd8d9"), 0.1D, 0.1D, 20.0D),
    /**
     * HEALTH and REGEN both name Attributes.f_22276_.
     */
    HEALTH("health", Attributes.f_22276_, 2.0D, 20, 70, UUID.fromString("a92b8780-559f-40cf-ad84-dfb28f06a1bb"), 0.5D, 0.5D, 100.0D),
    REGEN("regen", Attributes.f_22276_, 0.1D, 20, 100, UUID.fromString("e133e485-e512-4a18-a210-021cd08a5fe4"), 0.05D, 0.05D, 10.0D),
    DETECTION("detection", Attributes.f_22277_, 2.0D, 8, 80, UUID.fromString("f7c6b17a-ec1d-4c5d-bb1b-a8baf05c4a77"), 0.5D, 0.5D, 64.0D);

    public final String id;
    public final Attribute attribute;
    /**
     * Mutable and shared by every maid in the process, so a config change applies to all of them
     * at once.
     */
    public double amount;
    public int max;
    public int baseCost;
    public final UUID modifierId;
    public final double amountStep;
    public final double minimumAmount;
    public final double maximumAmount;
    private final double defaultAmount;
    private final int defaultMax;
    private final int defaultCost;

    UpgradeType(String id, Attribute attribute, double amount, int max, int baseCost, UUID modifierId, double amountStep, double minimumAmount, double maximumAmount) {
        this.id = id;
        this.attribute = attribute;
        this.amount = amount;
        this.max = max;
        this.baseCost = baseCost;
        this.modifierId = modifierId;
        this.amountStep = amountStep;
        this.minimumAmount = minimumAmount;
        this.maximumAmount = maximumAmount;
        this.defaultAmount = amount;
        this.defaultMax = max;
        this.defaultCost = baseCost;
    }

    /**
     * currentLevel is ignored, so every level costs the same baseCost.
     */
    public int cost(int currentLevel) { return baseCost; }

    public double defaultAmount() { return defaultAmount; }

    public int defaultMax() { return defaultMax; }

    public int defaultCost() { return defaultCost; }

    /**
     * For example, ATTACK given (0, 0.0, 50000) ends up with max 1, amount 0.1 and baseCost 10000,
     * because max is held to 1..100, amount to this constant's own minimum/maximum, and cost to
     * 1..10000.
     */
    public void applyConfiguredValues(int newMax, double newAmount, int newCost) {
        max = Math.max(1, Math.min(100, newMax));
        amount = Math.max(minimumAmount, Math.min(maximumAmount, newAmount));
        baseCost = Math.max(1, Math.min(10000, newCost));
    }
}
