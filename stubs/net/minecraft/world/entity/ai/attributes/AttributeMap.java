// Stand-in for Minecraft's AttributeMap: one AttributeInstance per generic attribute of a living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /**
     * Every entity gets all five listed attributes here, while Minecraft's AttributeMap holds only
     * those of the supplier it is built from.
     */
    public AttributeMap() {
        for (Attribute attribute : Attributes.ALL) {
            instances.put(attribute, new AttributeInstance(attribute));
        }
    }

    public AttributeInstance getInstance(Attribute attribute) {
        return instances.get(attribute);
    }

    public double getValue(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.getValue();
    }

    /** Copies base values and modifiers from another map. */
    public void assignValues(AttributeMap other) {
        for (Map.Entry<Attribute, AttributeInstance> entry : instances.entrySet()) {
            AttributeInstance source = other.instances.get(entry.getKey());
            if (source != null) {
                entry.getValue().replaceFrom(source);
            }
        }
    }
}
