// Stand-in for the maid host's object schema: named properties and the list of required ones.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObjectParameter extends Parameter {
    private final Map<String, Parameter> properties = new LinkedHashMap<>();
    private final List<String> required = new ArrayList<>();

    protected ObjectParameter() {
        super("object");
    }

    public static ObjectParameter create() {
        return new ObjectParameter();
    }

    public ObjectParameter addProperties(String name, Parameter parameter) {
        properties.put(name, parameter);
        return this;
    }

    public ObjectParameter addProperties(String name, Parameter parameter, boolean isRequired) {
        addProperties(name, parameter);
        if (isRequired) {
            addRequired(name);
        }
        return this;
    }

    public ObjectParameter addRequired(String name) {
        if (!required.contains(name)) {
            required.add(name);
        }
        return this;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        JsonObject props = new JsonObject();
        properties.forEach((name, parameter) -> props.add(name, parameter.toJson()));
        json.add("properties", props);
        JsonArray names = new JsonArray();
        required.forEach(names::add);
        json.add("required", names);
        return json;
    }
}
