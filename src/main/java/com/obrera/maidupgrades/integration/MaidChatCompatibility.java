/*
 * Connects the Maid Upgrades personal-home system to the maid chat agent. `registerTools` adds two
 * tools: a personal-home tool and a wrapped follow-state tool. `registerContexts` adds a home
 * category with one context entry that describes the home state. When the model calls the home
 * tool, `onCall` checks the maid, the home feature switch and the action, then routes to the mark,
 * go or cancel helper, each of which reads and changes per-maid `MaidHomeData`. Both tools tear
 * down a journey through the shared `cancelPersonalHomeJourney`, so they release the same pieces.
 * The classes keep no state of their own beyond the wrapped delegate.
 */
package com.obrera.maidupgrades.integration;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.AbstractMaidContext;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.GameContextRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ITool;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.implement.SwitchFollowStateTool;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.ObjectParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.Parameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.StringParameter;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.serialization.Codec;
import com.obrera.maidupgrades.chat.CodecCompat;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.MaidHazardBridgeAI;
import com.obrera.maidupgrades.home.MaidHomeChunkLoader;
import com.obrera.maidupgrades.home.MaidHomeData;
import com.obrera.maidupgrades.home.MaidHomeTravel;
import com.obrera.maidupgrades.home.MaidObstacleClearing;
import com.obrera.maidupgrades.home.MaidRouteNavigation;

import java.util.List;

public final class MaidChatCompatibility {
    /**
     * The model calls the tool by this id. The follow tool's summary text spells out
     * `maid_upgrades_home_control` literally, so a rename must update both.
     */
    private static final String HOME_TOOL_ID = "maid_upgrades_home_control";
    /**
     * The same key is passed to `registerCategory` and `registerContext`, which ties the context
     * entry to this category.
     */
    private static final String HOME_CATEGORY = "maid_upgrades_home";

    private MaidChatCompatibility() {
    }

    public static void registerTools(ToolRegister register) {
        register.register(new CompatibleFollowStateTool());
        register.register(new PersonalHomeTool());
    }

    public static void registerContexts(GameContextRegister register) {
        register.registerCategory(HOME_CATEGORY, "Maid Upgrades personal home", true);
        register.registerContext(HOME_CATEGORY, new PersonalHomeContext());
    }

    /**
     * Releases the chunk loader first, then travel, stored travel state, navigation, route, hazard
     * bridge and obstacle clearing. Each step has its own try/catch, so a throw in one step still
     * lets the later steps run. Every `Throwable` is swallowed, so callers never learn that a step
     * failed.
     */
    private static void cancelPersonalHomeJourney(EntityMaid maid) {
        try { MaidHomeChunkLoader.release(maid); } catch (Throwable ignored) {}
        try { MaidHomeTravel.release(maid); } catch (Throwable ignored) {}
        try { MaidHomeData.stopTravel(maid); } catch (Throwable ignored) {}
        try { MaidReflectionHelper.stopNavigation(maid); } catch (Throwable ignored) {}
        try { MaidRouteNavigation.clear(maid); } catch (Throwable ignored) {}
        try { MaidHazardBridgeAI.clear(maid); } catch (Throwable ignored) {}
        try { MaidObstacleClearing.clear(maid); } catch (Throwable ignored) {}
    }

    private static final class PersonalHomeTool implements ITool<String> {
        /**
         * The model's arguments are decoded into the bare action string through this codec.
         */
        private static final Codec<String> CODEC = CodecCompat.actionCodec();

        @Override
        public String id() {
            return HOME_TOOL_ID;
        }

        @Override
        public String summary(EntityMaid maid) {
            // The text tells the model to keep this personal home apart from the stock Home Mode.
            // `trim()` drops the trailing newline the text block leaves.
            return """
                    Control the Maid Upgrades personal-home system. This personal home is separate from Touhou Little Maid's ordinary stop-following/Home Mode.
                    Use action=mark_home when the owner asks to set, save, mark, or remember the maid's current place as her personal home.
                    Use action=go_home when the owner asks the maid to return, go back, head, travel, or walk to her marked personal home. The maid will use Maid Upgrades route navigation and will remain under the home behavior after arrival.
                    Use action=cancel_trip only when the owner asks to stop/cancel an active journey to the personal home.
                    Never use switch_follow_state(follow=false) as a substitute for go_home; that only means stop following at the current place.
                    To leave home behavior and resume following the owner, use switch_follow_state with follow=true.
                    """.trim();
        }

        @Override
        public Parameter parameters(ObjectParameter parameter, EntityMaid maid) {
            // The action is required (`true`) and limited to three enum values, which must stay in
            // step with the `switch` cases in `onCall`.
            parameter.addProperties("action", StringParameter.create()
                            .setDescription("Personal-home action to execute")
                            .addEnumValues("mark_home", "go_home", "cancel_trip"),
                    true);
            return parameter;
        }

        @Override
        public Codec<String> codec() {
            return CODEC;
        }

        @Override
        public LLMCallback onCall(String toolCallId, String action, LLMCallback callback) {
            EntityMaid maid = callback.getMaid();
            if (maid == null) {
                return callback.addToolResult("Maid is unavailable", toolCallId);
            }
            // Refused while the home system is off, as every other home entry is.
            if (!SystemFeatureConfig.homeEnabled()) {
                return callback.addToolResult("The Maid Upgrades personal-home system is disabled", toolCallId);
            }
            // A `switch` on a null `String` throws `NullPointerException` in Java, so a null
            // action gets its own reply before reaching it.
            if (action == null) {
                return callback.addToolResult("Invalid personal-home action", toolCallId);
            }
            return switch (action) {
                case "mark_home" -> markHome(toolCallId, maid, callback);
                case "go_home" -> goHome(toolCallId, maid, callback);
                case "cancel_trip" -> cancelTrip(toolCallId, maid, callback);
                // Any other string gets the standard invalid-parameter message, listing the three
                // allowed values.
                default -> callback.addToolResult(ITool.invalidParam(
                        "action", List.of("mark_home", "go_home", "cancel_trip"), action), toolCallId);
            };
        }

        private LLMCallback markHome(String toolCallId, EntityMaid maid, LLMCallback callback) {
            // An active trip is torn down before the home position is rewritten, so its loaders,
            // route and travel state stop instead of continuing toward the old home.
            if (MaidHomeData.isGoing(maid)) {
                cancelPersonalHomeJourney(maid);
            }
            if (!MaidHomeData.markHome(maid)) {
                return callback.addToolResult(
                        "Could not mark the maid's personal home at the current position", toolCallId);
            }
            // The coordinates and dimension are read back from `MaidHomeData` after `markHome`
            // succeeds, so the reply reports what was actually stored.
            return callback.addToolResult("Personal home marked at "
                    + MaidHomeData.homeX(maid) + ", " + MaidHomeData.homeY(maid) + ", " + MaidHomeData.homeZ(maid)
                    + " in " + MaidHomeData.homeDim(maid), toolCallId);
        }

        /**
         * The checks run in order: a home exists, no trip is already running, the dimensions
         * match, and only then `startGoHome` is called.
         */
        private LLMCallback goHome(String toolCallId, EntityMaid maid, LLMCallback callback) {
            if (!MaidHomeData.hasHome(maid)) {
                return callback.addToolResult(
                        "No Maid Upgrades personal home has been marked yet", toolCallId);
            }
            if (MaidHomeData.isGoing(maid)) {
                return callback.addToolResult(
                        "The maid is already traveling to her Maid Upgrades personal home", toolCallId);
            }
            String home = MaidHomeData.homeDim(maid);
            String current = MaidReflectionHelper.dimension(maid);
            // The trip is refused only when both dimensions are known and differ. For example,
            // home "A" and current "B" is refused, while a null or empty home dimension, or a null
            // current one, lets the trip start.
            if (home != null && !home.isEmpty() && current != null && !home.equals(current)) {
                return callback.addToolResult("The personal home is in another dimension (" +
                        home + "); this route system cannot cross dimensions", toolCallId);
            }
            if (!MaidHomeData.startGoHome(maid)) {
                return callback.addToolResult(
                        "Could not start the journey to the Maid Upgrades personal home", toolCallId);
            }
            return callback.addToolResult("Journey to personal home started. Destination: "
                    + MaidHomeData.homeX(maid) + ", " + MaidHomeData.homeY(maid) + ", "
                    + MaidHomeData.homeZ(maid), toolCallId);
        }

        private LLMCallback cancelTrip(String toolCallId, EntityMaid maid, LLMCallback callback) {
            // Only an active journey is cancelled here. A maid already staying at home keeps that
            // state, unlike with `follow=true`.
            if (!MaidHomeData.isGoing(maid)) {
                return callback.addToolResult(
                        "There is no active Maid Upgrades home journey to cancel", toolCallId);
            }
            cancelPersonalHomeJourney(maid);
            return callback.addToolResult("The Maid Upgrades personal-home journey was cancelled", toolCallId);
        }
    }

    /**
     * Reuses the stock follow tool's id, parameters and codec, and adds personal-home cleanup
     * before a `follow=true` call.
     */
    private static final class CompatibleFollowStateTool implements ITool<SwitchFollowStateTool.Result> {
        private final SwitchFollowStateTool delegate = new SwitchFollowStateTool();

        @Override
        public String id() {
            return delegate.id();
        }

        @Override
        public String summary(EntityMaid maid) {
            // The text block starts with an empty line, so the compatibility note is separated
            // from the delegate's summary.
            return (delegate.summary(maid) + """

                    Compatibility: follow=true also cancels an active Maid Upgrades personal-home journey and exits its home behavior. Do not use follow=false to send the maid to her marked Maid Upgrades personal home; use maid_upgrades_home_control(action=go_home) instead.""").trim();
        }

        @Override
        public Parameter parameters(ObjectParameter parameter, EntityMaid maid) {
            return delegate.parameters(parameter, maid);
        }

        @Override
        public Codec<SwitchFollowStateTool.Result> codec() {
            return delegate.codec();
        }

        @Override
        public LLMCallback onCall(String toolCallId, SwitchFollowStateTool.Result result, LLMCallback callback) {
            EntityMaid maid = callback.getMaid();
            // Only `follow=true` touches home state. `follow=false` and a null result go straight
            // to the delegate.
            if (maid != null && result != null && result.follow()) {
                boolean homeJourney = MaidHomeData.isGoing(maid);
                if (homeJourney) {
                    cancelPersonalHomeJourney(maid);
                }
                // The stay is cleared whether or not a journey was running, so a maid resting at
                // her personal home also leaves home behavior.
                if (MaidHomeData.isStaying(maid)) {
                    MaidHomeData.clearStay(maid);
                }
                // The call is answered here, skipping the delegate, only when a journey was
                // cancelled and stock Home Mode is already off. For example, a maid traveling with
                // Home Mode off gets this message, while a maid that was only staying falls
                // through to the delegate.
                if (homeJourney && !maid.isHomeModeEnable()) {
                    return callback.addToolResult("Maid Upgrades home journey cancelled; the maid is now following the owner", toolCallId);
                }
            }
            return delegate.onCall(toolCallId, result, callback);
        }
    }

    private static final class PersonalHomeContext extends AbstractMaidContext {
        private PersonalHomeContext() {
            super("maid_upgrades_personal_home", "Personal home");
        }

        @Override
        public String getValue(EntityMaid maid) {
            if (!MaidHomeData.hasHome(maid)) {
                return "not marked";
            }
            // The state is chosen by precedence: traveling, then staying, then stock Home Mode,
            // then idle. For example, a traveling maid yields "traveling to personal home;
            // destination=10,64,-5; dimension=" followed by the stored dimension.
            String state = MaidHomeData.isGoing(maid) ? "traveling to personal home"
                    : MaidHomeData.isStaying(maid) ? "staying at personal home"
                    : maid.isHomeModeEnable() ? "home behavior active"
                    : "marked, not currently traveling";
            return state + "; destination="
                    + MaidHomeData.homeX(maid) + "," + MaidHomeData.homeY(maid) + "," + MaidHomeData.homeZ(maid)
                    + "; dimension=" + MaidHomeData.homeDim(maid);
        }
    }
}
