// Stand-in for the maid host's chat context entry: an id and a description, with a value read from the maid on each chat.
package com.github.tartaricacid.touhoulittlemaid.ai.agent.context;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

public abstract class AbstractMaidContext {
    private final String id;
    private final String description;

    protected AbstractMaidContext(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public abstract String getValue(EntityMaid maid);
}
