// Stand-in for the maid host's chat message role.
package com.github.tartaricacid.touhoulittlemaid.ai.service.llm;

public enum Role {
    SYSTEM, USER, ASSISTANT, TOOL
}
