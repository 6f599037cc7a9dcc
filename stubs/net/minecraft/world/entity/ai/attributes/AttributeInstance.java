// Stand-in for Minecraft's AttributeInstance: base value plus modifiers, sanitised by the attribute.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<AttributeModifier.Operation, Set<AttributeModifier>> byOperation =
            new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<UUID, AttributeModifier> byId = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
        for (AttributeModifier.Operation operation : AttributeModifier.Operation.values()) {
            byOperation.put(operation, new LinkedHashSet<>());
        }
    }

    public double m_22115_() {
        return baseValue;
    }

    /**
     * Only stores the value here, while Minecraft's AttributeInstance skips an unchanged value and
     * otherwise marks itself dirty and calls its change callback.
     */
    public void m_22100_(double value) {
        baseValue = value;
    }

    public Set<AttributeModifier> m_22104_(AttributeModifier.Operation operation) {
        return Collections.unmodifiableSet(byOperation.get(operation));
    }

    public AttributeModifier getModifier(UUID id) {
        return byId.get(id);
    }

    public void m_22125_(AttributeModifier modifier) {
        if (byId.containsKey(modifier.getId())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        byId.put(modifier.getId(), modifier);
        byOperation.get(modifier.getOperation()).add(modifier);
    }

    public void m_22120_(UUID id) {
        AttributeModifier removed = byId.remove(id);
        if (removed != null) {
            byOperation.get(removed.getOperation()).remove(removed);
        }
    }

    /**
     * Recomputed on every call in this stub, while Minecraft's caches the value until a change
     * marks it dirty.
     */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : byOperation.get(AttributeModifier.Operation.ADDITION)) {
            value += modifier.m_22218_();
        }
        double result = value;
        for (AttributeModifier modifier : byOperation.get(AttributeModifier.Operation.MULTIPLY_BASE)) {
            result += value * modifier.m_22218_();
        }
        for (AttributeModifier modifier : byOperation.get(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            result *= 1.0D + modifier.m_22218_();
        }
        return attribute.sanitizeValue(result);
    }

    /** Takes the other instance's base value and modifiers. */
    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        byId.clear();
        for (Set<AttributeModifier> set : byOperation.values()) {
            set.clear();
        }
        for (AttributeModifier modifier : other.byId.values()) {
            m_22125_(modifier);
        }
    }
}
