// Stand-in for the maid host's chat context registry: categories of contexts whose values go into the chat prompt.
package com.github.tartaricacid.touhoulittlemaid.ai.agent.context;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameContextRegister {
    private static final Map<String, Category> CATEGORIES = new LinkedHashMap<>();

    public void registerCategory(String id, String description, boolean enabled) {
        CATEGORIES.put(id, new Category(description, enabled, new ArrayList<>()));
    }

    public void registerContext(String categoryId, AbstractMaidContext context) {
        Category category = CATEGORIES.get(categoryId);
        if (category == null) {
            throw new IllegalArgumentException("Unknown context category: " + categoryId);
        }
        // A context registered again under its id replaces the earlier one.
        category.contexts().removeIf(existing -> existing.getId().equals(context.getId()));
        category.contexts().add(context);
    }

    /** The prompt section built from every enabled category, one line per context value. */
    public static String describe(EntityMaid maid) {
        StringBuilder text = new StringBuilder();
        for (Category category : CATEGORIES.values()) {
            if (!category.enabled() || category.contexts().isEmpty()) {
                continue;
            }
            text.append("## ").append(category.description()).append('\n');
            for (AbstractMaidContext context : category.contexts()) {
                text.append("- ").append(context.getDescription()).append(": ")
                        .append(context.getValue(maid)).append('\n');
            }
        }
        return text.toString();
    }

    private record Category(String description, boolean enabled, List<AbstractMaidContext> contexts) {
    }
}
