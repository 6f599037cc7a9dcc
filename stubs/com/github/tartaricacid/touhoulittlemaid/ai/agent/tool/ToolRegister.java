// Stand-in for the maid host's chat tool registry: tools by id, a later registration replacing an earlier one.
package com.github.tartaricacid.touhoulittlemaid.ai.agent.tool;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ToolRegister {
    private static final Map<String, ITool<?>> TOOLS = new LinkedHashMap<>();

    public void register(ITool<?> tool) {
        TOOLS.put(tool.id(), tool);
    }

    public static ITool<?> getTool(String id) {
        return TOOLS.get(id);
    }

    public static Collection<ITool<?>> getTools() {
        return Collections.unmodifiableCollection(TOOLS.values());
    }
}
