// Stand-in for the maid host's tool parameter schema node: a JSON-schema type with a description.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

import com.google.gson.JsonObject;

public abstract class Parameter {
    private final String type;
    protected String description;

    protected Parameter(String type) {
        this.type = type;
    }

    /** The JSON schema sent to the language model for this node. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        if (description != null) {
            json.addProperty("description", description);
        }
        return json;
    }
}
