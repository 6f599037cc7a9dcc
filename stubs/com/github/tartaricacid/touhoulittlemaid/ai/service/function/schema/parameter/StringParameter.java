// Stand-in for the maid host's string schema: description, optional length range and allowed values.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringParameter extends Parameter {
    private final List<String> enumValues = new ArrayList<>();
    private int minLength = -1;
    private int maxLength = -1;

    protected StringParameter() {
        super("string");
    }

    public static StringParameter create() {
        return new StringParameter();
    }

    public StringParameter setDescription(String description) {
        this.description = description;
        return this;
    }

    public StringParameter setRange(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        return this;
    }

    public StringParameter addEnumValues(String... values) {
        Collections.addAll(enumValues, values);
        return this;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        if (minLength >= 0) {
            json.addProperty("minLength", minLength);
        }
        if (maxLength >= 0) {
            json.addProperty("maxLength", maxLength);
        }
        if (!enumValues.isEmpty()) {
            JsonArray values = new JsonArray();
            enumValues.forEach(values::add);
            json.add("enum", values);
        }
        return json;
    }
}
