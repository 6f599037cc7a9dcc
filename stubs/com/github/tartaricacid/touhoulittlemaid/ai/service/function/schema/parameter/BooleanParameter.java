// Stand-in for the maid host's boolean schema, used by the host's own follow-state tool.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

public class BooleanParameter extends Parameter {
    protected BooleanParameter() {
        super("boolean");
    }

    public static BooleanParameter create() {
        return new BooleanParameter();
    }

    public BooleanParameter setDescription(String description) {
        this.description = description;
        return this;
    }
}
