/*
 * Registers a tool with Touhou Little Maid's LLM agent. The summary and the parameter text tell
 * the model when to call it and that its single 'block' argument has the form 'query|count', and
 * the codec decodes that argument. onCall splits the argument at its last '|', requires a positive
 * integer count, and passes the query and count to DemolitionFeatureGate.startOrder. Whatever
 * string that returns, or a NEED_COUNT or ERROR message, is added to the callback as the result
 * for this call id. That result text is what the model relays to the player.
 */
package com.obrera.maidupgrades.mining;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ITool;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.ObjectParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.Parameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.StringParameter;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.serialization.Codec;
import com.obrera.maidupgrades.chat.CodecCompat;
import com.obrera.maidupgrades.config.DemolitionFeatureGate;

/**
 * Human-facing function tool for voice/text Rompebloques requests. It validates a numeric target,
 * starts a server-side order and keeps the LLM out of movement, block selection and breaking.
 */
public final class MiningOrderTool implements ITool<String> {
    @Override
    public String id() {
        return "maid_upgrades_start_breakblocks_order";
    }

    @Override
    public String summary(EntityMaid maid) {
        return """
            Start ONE asynchronous Rompebloques work order from the maid chat/TTS. Use it when the player asks to break, collect, get, bring or give a block/material AND provides an exact numeric quantity.
            The required 'block' value is query|count. Broad natural material groups ARE valid: for example wood|10 for 'give me 10 wood', stone|8, ore|6, dirt|12, sand|10, gravel|10, leaves|8, clay|6 or wool|10. For a broad group the server may use MIXED compatible nearby variants and prefers close, common and accessible/surface blocks; do NOT force a species unless the player named one.
            Specific names and exact registry ids are also valid (oak log|6, create:zinc_ore|20). If the player names a specific species/block, preserve that specificity. If you do not know a mod namespace, never invent one.
            If the player gives no exact number (for example 'get wood', 'break all stone', 'more logs', 'some dirt'), DO NOT call this tool; ask exactly how many blocks/items are needed.
            Call this tool only ONCE per player instruction. After acceptance, server-side Rompebloques independently roams/searches, temporarily ignores owner follow/teleport, navigates, clears safe light obstacles and obtains the requested quantity without further LLM calls. Normal follow behavior returns when the order ends.
            Tool compatibility is checked against the actual loaded BlockState and held tools. If NEED_TOOL or NEED_BETTER_TOOL is returned, explain it in the player's locked language and do not claim work started.
            """.trim();
    }

    @Override
    public Parameter parameters(ObjectParameter builder, EntityMaid maid) {
        // The description repeats the query|count contract from summary, so the model also sees it
        // on the parameter itself; 3 and 180 are the bounds given to the string parameter.
        builder.addProperties("block", StringParameter.create().setRange(3, 180).setDescription("Mining order as query|count. Query may be a broad material group (wood, stone, ore, dirt, sand, gravel, leaves, clay, wool), a specific block name, or an exact loaded registry id. Numeric count is mandatory; never invent a mod namespace or species the player did not request."));
        builder.addRequired("block");
        return builder;
    }

    @Override
    public Codec<String> codec() {
        return CodecCompat.blockCodec();
    }

    @Override
    public LLMCallback onCall(String toolCallId, String arguments, LLMCallback callback) {
        EntityMaid maid = callback.getMaid();
        String result;
        try {
            String raw = arguments == null ? "" : arguments.trim();
            // The last separator is used so that a query containing '|' still parses: 'a|b|3'
            // gives query 'a|b' and count 3.
            int split = raw.lastIndexOf('|');
            // split 0 means an empty query ('|5'), and a split at the final character means an
            // empty count ('wood|'); both ask for a count instead of starting work.
            if (split <= 0 || split >= raw.length() - 1) {
                result = "NEED_COUNT: No exact numeric quantity was supplied. Ask the player how many blocks/items are needed; do not start the task.";
            } else {
                String query = raw.substring(0, split).trim();
                String countText = raw.substring(split + 1).trim();
                int requested;
                try {
                    requested = Integer.parseInt(countText);
                } catch (NumberFormatException invalid) {
                    // Non-numeric or out-of-int-range text becomes -1, so it falls into the same
                    // NEED_COUNT branch as zero and negatives. For example, 'oak log|6' gives
                    // query 'oak log' and count 6, while 'stone|many' gives -1.
                    requested = -1;
                }
                if (requested <= 0) {
                    result = "NEED_COUNT: Quantity must be an exact positive integer. Ask the player how many blocks/items are needed.";
                } else {
                    result = DemolitionFeatureGate.startOrder(maid, query, requested);
                }
            }
        } catch (Throwable t) {
            // Any exception still produces a tool result, so the callback receives an answer for
            // this call id.
            result = "ERROR: Rompebloques order could not start: " + t.getClass().getSimpleName();
        }
        return callback.addToolResult(result, toolCallId);
    }
}
