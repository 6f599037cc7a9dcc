/*
 * Drives the maid's AI chat with a scripted LLM client to test the home-control tool and its link
 * with the follow tool. ask installs a client whose first reply is one tool call and whose later
 * replies are plain text. It returns the first request's first message, the prompt with its home
 * status lines, and the second request's last message, the tool's result. The setup and teardown
 * save and restore the home-enabled flag and reset the chat client to NONE.
 */
package com.obrera.maidupgrades.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMMessage;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import java.util.ArrayList;
import java.util.List;

import launcher.DemoWorld;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HomeChatTest {
    /**
     * Static so the value saved before a test is still there for its teardown.
     */
    private static boolean homeWas;

    @BeforeEach
    void enableHome() {
        homeWas = SystemFeatureConfig.homeEnabled();
        SystemFeatureConfig.setHomeEnabled(true);
    }

    @AfterEach
    void restore() {
        // Resetting to NONE keeps the scripted lambda from answering chats in later tests.
        MaidAIChatManager.setClient(LLMClient.NONE);
        SystemFeatureConfig.setHomeEnabled(homeWas);
    }

    @Test
    void modelMarksHomeSendsHerAndFollowTrueCancelsTheTripWithTheHomeInItsContext() {
        Play.chat();
    }

    /** Loaded after the boot, so the classes it names are woven. */
    static final class Play {
        /** One chat in which the scripted model calls one tool; returns the prompt and the tool's result. */
        static String[] ask(DemoWorld world, String tool, String arguments) {
            List<List<LLMMessage>> seen = new ArrayList<>();
            MaidAIChatManager.setClient((messages, tools) -> {
                // A copy is stored so the recorded list is the one sent on that call.
                seen.add(new ArrayList<>(messages));
                // The first call gets a tool call with id call-1; every later call gets Done. with
                // no tools, which ends the exchange.
                return seen.size() == 1
                        ? new LLMClient.Reply(null, List.of(new LLMClient.ToolCall("call-1", tool, arguments)))
                        : new LLMClient.Reply("Done.", List.of());
            });
            world.maid.getAiChatManager().chat("hello", null, world.owner);
            // Index 1 exists only if chat called the client at least twice before returning;
            // otherwise this throws and the test fails.
            List<LLMMessage> last = seen.get(1);
            return new String[] {seen.get(0).get(0).message(), last.get(last.size() - 1).message()};
        }

        static void chat() {
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            // With the home system off, the tool refuses and marks nothing.
            SystemFeatureConfig.setHomeEnabled(false);
            assertEquals("The Maid Upgrades personal-home system is disabled",
                    ask(world, "maid_upgrades_home_control", "{\"action\":\"mark_home\"}")[1]);
            assertFalse(MaidHomeData.hasHome(maid));
            SystemFeatureConfig.setHomeEnabled(true);

            // With the home system back on, the prompt reports no home and the tool marks the
            // maid's current position in a fresh DemoWorld.
            String[] mark = ask(world, "maid_upgrades_home_control", "{\"action\":\"mark_home\"}");
            assertTrue(mark[0].contains("- Personal home: not marked"), mark[0]);
            assertEquals("Personal home marked at 7, 64, 0 in minecraft:overworld", mark[1]);

            // Moving her away first gives go_home a real journey to start.
            maid.m_6034_(-6.5D, 64.0D, -6.5D);
            String[] go = ask(world, "maid_upgrades_home_control", "{\"action\":\"go_home\"}");
            assertTrue(go[0].contains("- Personal home: marked, not currently traveling; destination=7,64,0"), go[0]);
            assertEquals("Journey to personal home started. Destination: 7, 64, 0", go[1]);
            // The MaidUpgradesGoHome flag is checked after one world tick.
            world.tick();
            assertTrue(maid.getPersistentData().m_128471_("MaidUpgradesGoHome"));

            // switch_follow_state with follow true must cancel the trip. The prompt still shows it
            // as traveling because it was built before the tool ran.
            String[] follow = ask(world, "switch_follow_state", "{\"follow\":true}");
            assertTrue(follow[0].contains("- Personal home: traveling to personal home"), follow[0]);
            assertEquals("Maid Upgrades home journey cancelled; the maid is now following the owner", follow[1]);
            assertFalse(maid.getPersistentData().m_128471_("MaidUpgradesGoHome"));
            // Navigation is left inactive as well, not only the flag cleared.
            assertEquals("inactive", HomeNavigationV3.debug(maid));
        }
    }
}
