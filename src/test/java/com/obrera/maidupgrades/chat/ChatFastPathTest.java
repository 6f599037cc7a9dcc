/*
 * Checks that plain chat orders are handled before any model is asked. The scripted client only
 * logs the newest message into asked, so an empty list proves the model was skipped. A Spanish
 * mining order starts the break-blocks task with a block group and a count, and a stop phrase
 * returns her to idle. An English order does the same. Home phrases mark a home only while the
 * home feature is on, and send her walking to it. Both feature switches are saved and restored
 * around each test.
 */
package com.obrera.maidupgrades.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.MaidHomeData;
import com.obrera.maidupgrades.mining.BreakBlocksTask;

import java.util.ArrayList;
import java.util.List;

import launcher.DemoWorld;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Plain chat orders caught at the head of the host's MaidAIChatManager.chat. */
class ChatFastPathTest {
    private boolean demolitionWas;
    private boolean homeWas;
    /**
     * Newest message of each model call. It stays empty when an order was handled without the
     * model.
     */
    private final List<String> asked = new ArrayList<>();

    @BeforeEach
    void setUp() {
        demolitionWas = SystemFeatureConfig.demolitionEnabled();
        homeWas = SystemFeatureConfig.homeEnabled();
        SystemFeatureConfig.setDemolitionEnabled(true);
        MaidAIChatManager.setClient((messages, tools) -> {
            asked.add(messages.get(messages.size() - 1).message());
            return new LLMClient.Reply("ok", List.of());
        });
    }

    @AfterEach
    void restore() {
        MaidAIChatManager.setClient(LLMClient.NONE);
        SystemFeatureConfig.setDemolitionEnabled(demolitionWas);
        SystemFeatureConfig.setHomeEnabled(homeWas);
    }

    @Test
    void aSpanishOrderStartsMiningWithoutTheModelAndTheStopPhraseStopsHer() {
        DemoWorld world = new DemoWorld();
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_PICKAXE));
        CompoundTag data = world.maid.getPersistentData();

        // The order is parsed as 3 blocks of the stone group, written to persistent data, with the
        // active flag and the BreakBlocksTask set as her task.
        world.maid.getAiChatManager().chat("¡Dame 3 bloques de piedra, por favor!", null, world.owner);
        assertTrue(asked.isEmpty(), "the model was skipped");
        assertTrue(data.m_128471_("MaidUpgradesBreakBlocks_Active"));
        assertEquals("@group:stone", data.m_128461_("MaidUpgradesBreakBlocks_Block"));
        assertEquals(3, data.m_128451_("MaidUpgradesBreakBlocks_Requested"));
        assertEquals(BreakBlocksTask.UID, world.maid.getTask().getUid());

        world.maid.getAiChatManager().chat("Detente", null, world.owner);
        // The stop phrase swaps the task to idle at once. The job data only notices on the next
        // tick, when it records that the task was changed.
        assertEquals(TaskManager.getIdleTask(), world.maid.getTask());
        world.tick();
        assertFalse(data.m_128471_("MaidUpgradesBreakBlocks_Active"));
        assertEquals("cancelled_task_changed", data.m_128461_("MaidUpgradesBreakBlocks_Status"));
    }

    @Test
    void anEnglishOrderStartsMiningAndHomePhrasesMarkAndSendHerHome() {
        DemoWorld world = new DemoWorld();
        // A stone axe is given for the wood order, whose block becomes the logs group with a count
        // of 5.
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE_AXE));
        CompoundTag data = world.maid.getPersistentData();

        world.maid.getAiChatManager().chat("Bring me 5 wood", null, world.owner);
        assertTrue(data.m_128471_("MaidUpgradesBreakBlocks_Active"));
        assertEquals("@group:logs", data.m_128461_("MaidUpgradesBreakBlocks_Block"));
        assertEquals(5, data.m_128451_("MaidUpgradesBreakBlocks_Requested"));
        world.maid.getAiChatManager().chat("stop", null, world.owner);

        SystemFeatureConfig.setHomeEnabled(false);
        // With the home feature off, "mark home" must leave no home. Once the feature is on, the
        // Spanish phrase marks one, with home x 7.
        world.maid.getAiChatManager().chat("mark home", null, world.owner);
        assertFalse(MaidHomeData.hasHome(world.maid));
        SystemFeatureConfig.setHomeEnabled(true);
        world.maid.getAiChatManager().chat("Marca tu casa", null, world.owner);
        assertTrue(MaidHomeData.hasHome(world.maid));
        assertEquals(7, MaidHomeData.homeX(world.maid));
        // She is moved to x -5.5, and "go home" starts the walk. Ticking stops at 200 ticks or
        // when she is no longer going, and she must end east of x 5.0, near the marked home.
        world.maid.m_6034_(-5.5D, 64, 0.5D);
        world.maid.getAiChatManager().chat("go home", null, world.owner);
        assertTrue(MaidHomeData.isGoing(world.maid));
        for (int t = 0; t < 200 && MaidHomeData.isGoing(world.maid); t++) {
            world.tick();
        }
        assertTrue(world.maid.m_20185_() > 5.0D, "she went home: x=" + world.maid.m_20185_());
    }
}
