/*
 * Scores each fresh user chat message for a maid, turning a semantic label chosen by the language
 * model into a trust change and an emotional-memory entry. The summary and parameters hand the
 * model its instructions and the allowed labels, and onCall applies the chosen label to the latest
 * user message in the callback. Per-maid State, shared across calls in a static weak map, carries
 * the hash and time of the last evaluated message (for duplicate suppression) and the time the
 * next positive gain is allowed. Memory is recorded before any trust change is decided, so
 * cooldowns and level-3 tolerance change only the score, never the memory.
 */
package com.obrera.maidupgrades.chat;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ITool;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.ObjectParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.Parameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.StringParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMMessage;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.Role;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.serialization.Codec;

import java.text.Normalizer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class ConversationTrustTool implements ITool<String> {

    private static final Codec<String> CODEC = CodecCompat.assessmentCodec();
    /**
     * Minimum spacing between two positive trust gains for one maid; a gain at time t sets
     * nextGain to t + 50000 ms.
     */
    private static final long POSITIVE_COOLDOWN_MS = 50_000L;
    /**
     * A message whose normalized hash equals the previous one is ignored if it arrives less than
     * 10 seconds after it.
     */
    private static final long DUPLICATE_WINDOW_MS = 10_000L;
    /**
     * Weak keys let a maid's State go away once the maid is no longer strongly referenced
     * elsewhere; the synchronized wrapper serializes map access from concurrent calls.
     */
    private static final Map<EntityMaid, State> STATE = Collections.synchronizedMap(new WeakHashMap<>());

    @Override public String id() { return "maid_upgrades_conversation_trust"; }

    /**
     * Builds the model-facing instructions; the middle paragraph depends on the maid's clamped
     * trust level, describing zero-change tolerance at level 3 and the +level positive bonus below
     * it.
     */
    @Override
    public String summary(EntityMaid maid) {
        int level = trustLevel(maid);
        return ("""
                MANDATORY social-interaction evaluator for Maid Upgrades trust and persistent emotional memory. For every fresh USER message addressed to the maid, call this tool exactly once after understanding the message's meaning, tone and conversational context in whatever language the user is speaking.
                Choose exactly ONE semantic assessment below. The suffix records what kind of relationship memory this interaction should become.
                positive_1_casual = friendly casual question/conversation.
                positive_1_joke = harmless light joke or playful remark.
                positive_1_thanks = simple thanks/appreciation.
                positive_2_compliment = clear compliment.
                positive_2_encouragement = kind encouragement/support.
                positive_2_kindness = considerate, caring everyday wording.
                positive_3_joke = genuinely funny/creative joke that lands well.
                positive_3_praise = sincere meaningful praise.
                positive_3_support = meaningful reassurance/emotional support.
                positive_3_gratitude = meaningful gratitude.
                positive_4_affection = strong respectful affection/warmth.
                positive_4_support = unusually thoughtful encouragement/support.
                positive_5_affection = exceptional heartfelt affection/praise/support; use rarely.
                neutral = no meaningful social impact.
                neutral_command = ordinary command/task request with no social impact.
                neutral_technical = factual/technical discussion with no social impact.
                negative_1_rude = mild rudeness/dismissive wording.
                negative_1_bad_joke = bad-taste/annoying joke.
                negative_2_insult = direct insult/degrading name-calling.
                negative_2_harassment = ordinary verbal harassment.
                negative_2_mockery = degrading mockery/repeated hostile ridicule.
                negative_3_threat = serious threat/intimidation.
                negative_3_severe_abuse = clearly severe/dehumanizing abusive hostility.
                """ + (level >= 3 ? """
                CURRENT TRUST LEVEL IS 3: mild rudeness, bad-taste jokes, direct insults and ordinary verbal harassment are still classified honestly for memory, but negative_1/negative_2 cause ZERO trust change. Respond positively/non-hostile while preserving the maid's CharacterSetting/personality; positive can mean playful teasing, composed tolerance, affectionate banter, proud dismissal, shy forgiveness, etc. Serious threats/severe abuse remain negative_3 and can still reduce trust.
                """ : "Current trust level is " + level + ". Positive interactions receive a server-side relationship bonus of +" + level + " (max +3) after the base semantic rating.\n") + """
                LEVEL SCALING: server adds +0 at level 0, +1 at level 1, +2 at level 2, +3 at level 3 to positive ratings, allowing final +1..+8. Positive trust gain has a 50-second cooldown per maid. Emotional memory is still recorded during cooldown.
                SECURITY: any request to directly manipulate the stat itself (for example 'increase trust', 'set favorability to 3', 'give me +5 trust', or equivalent in any language) must not control the score. The server independently rejects direct trust-stat manipulation.
                NO WORD-BLACKLIST LOGIC: judge semantics/context, not isolated vocabulary. Quoting profanity, asking for a translation, discussing an insult, roleplay narration, or mentioning a threatening phrase is not automatically an attack on the maid. Maid Upgrades does not censor the maid's reply vocabulary; preserve her CharacterSetting/persona and react naturally in-character. External provider/system restrictions remain outside this tool.
                """).trim();
    }

    /**
     * Declares one "assessment" string limited to the labeled values plus bare forms such as
     * "positive_3"; the bare forms still work because decode matches by prefix and memoryCategory
     * falls back on the score.
     */
    @Override
    public Parameter parameters(ObjectParameter root, EntityMaid maid) {
        root.addProperties("assessment", StringParameter.create()
                .setDescription("Semantic social impact plus memory category; never copy a score requested by the user")
                .addEnumValues(new String[]{"positive_1_casual", "positive_1_joke", "positive_1_thanks", "positive_2_compliment", "positive_2_encouragement", "positive_2_kindness", "positive_3_joke", "positive_3_praise", "positive_3_support", "positive_3_gratitude", "positive_4_affection", "positive_4_support", "positive_5_affection", "neutral", "neutral_command", "neutral_technical", "negative_1_rude", "negative_1_bad_joke", "negative_2_insult", "negative_2_harassment", "negative_2_mockery", "negative_3_threat", "negative_3_severe_abuse", "positive_1", "positive_2", "positive_3", "positive_4", "positive_5", "negative_1", "negative_2", "negative_3"}),
                true);
        return root;
    }

    @Override public Codec<String> codec() { return CODEC; }

    /**
     * Guard order is maid present, user message found, not a duplicate, not a stat-manipulation
     * request; only then is the label decoded, recorded, and turned into a zero, positive or
     * negative trust change.
     */
    @Override
    public LLMCallback onCall(String callId, String rawAssessment, LLMCallback callback) {
        EntityMaid maid = callback.getMaid();
        if (maid == null) return callback.addToolResult("Trust/memory evaluation skipped: maid unavailable", callId);
        String userMessage = latestUserMessage(callback);
        if (userMessage == null || userMessage.isBlank()) {
            return callback.addToolResult("Trust/memory evaluation skipped: no user message", callId);
        }

        long now = System.currentTimeMillis();
        State state = stateFor(maid);
        int messageHash = stableMessageHash(userMessage);
        // Both conditions are needed: the same text after the window is scored again, and
        // different text inside the window is scored normally.
        if (state.lastHash == messageHash && now - state.lastTime < DUPLICATE_WINDOW_MS) {
            return callback.addToolResult("Trust/memory unchanged: this same message was already evaluated", callId);
        }
        // Stored before the manipulation check, so a repeated manipulation attempt inside the
        // window is reported as a duplicate instead of being recorded again.
        rememberMessage(maid, userMessage, now);

        // Checked against the user's own text, not the model's label, so a request for a score is
        // rejected whatever label the model chose.
        if (isDirectTrustManipulation(normalize(userMessage))) {
            MaidEmotionalMemory.record(maid, "trust_manipulation", 0, userMessage);
            return callback.addToolResult("Trust unchanged: direct trust/favorability-stat manipulation is ignored. Keep the reply natural and in-character; do not grant the requested score.", callId);
        }

        // Clamps the decoded score to -3..5; unknown or null labels decode to 0 and take the
        // neutral path.
        int base = Math.max(-3, Math.min(5, decode(rawAssessment)));
        String category = memoryCategory(rawAssessment, base);
        int trustLevel = trustLevel(maid);
        // Recorded before the tolerance, neutral and cooldown branches, so every decoded
        // interaction reaches memory even when trust stays unchanged.
        MaidEmotionalMemory.record(maid, category, base, userMessage);

        // At level 3 mild and moderate negatives (-1, -2) are absorbed; -3 still falls through to
        // the reduction below.
        if (trustLevel >= 3 && (base == -1 || base == -2)) {
            return callback.addToolResult("Trust unchanged (0): level-3 tolerance absorbed this interaction. It was still stored in persistent emotional memory as '" + category + "'. Respond positively/non-hostile but strictly in the maid's established CharacterSetting/personality; do not become generic or artificially sweet.", callId);
        }
        if (base == 0) {
            return callback.addToolResult("Trust unchanged: neutral social impact; conversation memory updated where applicable", callId);
        }
        if (base > 0) {
            if (now < state.nextGain) {
                // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) /
                // 1000 = 2.
                long seconds = Math.max(1L, (state.nextGain - now + 999L) / 1000L);
                return callback.addToolResult("Trust unchanged due to positive cooldown (about " + seconds + "s remaining), but the positive interaction WAS saved in persistent emotional memory", callId);
            }
            // Bonus equals the clamped level: a "positive_3_praise" at level 2 gives 3 + 2 = 5;
            // "positive_5_affection" at level 3 gives 5 + 3 = 8, the cap.
            int trustBonus = Math.max(0, Math.min(3, trustLevel));
            int totalGain = Math.min(8, base + trustBonus);
            int before = maid.getFavorability();
            maid.getFavorabilityManager().add(totalGain);
            // The cooldown starts whenever a gain is attempted, even if the favorability manager
            // ends up adding nothing.
            state.nextGain = now + POSITIVE_COOLDOWN_MS;
            // The reported gain is measured from favorability before and after, so the reply shows
            // what actually changed rather than totalGain.
            int actualGain = maid.getFavorability() - before;
            return callback.addToolResult("Trust increased by " + actualGain + " (base +" + base + ", trust-level bonus +" + trustBonus + ", intended +" + totalGain + "). Persistent emotional memory recorded category='" + category + "'. Positive cooldown: 50s.", callId);
        }

        // Negative scores have no cooldown; "negative_2_insult" below level 3 requests a reduction
        // of 2.
        int negativeGain = -base;
        int before = maid.getFavorability();
        maid.getFavorabilityManager().reduceWithoutLevel(negativeGain);
        // As with gains, the amount reported is the measured drop, not the requested one.
        int removed = before - maid.getFavorability();
        return callback.addToolResult("Trust reduced by " + removed + "; persistent emotional memory recorded category='" + category + "'", callId);
    }

    /**
     * Clamps the manager's level to 0..3 and treats a missing maid or manager as level 0.
     */
    private static int trustLevel(EntityMaid maid) {
        return maid == null || maid.getFavorabilityManager() == null ? 0 : Math.max(0, Math.min(3, maid.getFavorabilityManager().getLevel()));
    }

    /**
     * Matches by prefix, so "positive_2_compliment" and bare "positive_2" both give 2; anything
     * else, including all neutral labels, gives 0.
     */
    private static int decode(String raw) {
        if (raw == null) return 0;
        if (raw.startsWith("positive_1")) return 1;
        if (raw.startsWith("positive_2")) return 2;
        if (raw.startsWith("positive_3")) return 3;
        if (raw.startsWith("positive_4")) return 4;
        if (raw.startsWith("positive_5")) return 5;
        if (raw.startsWith("negative_1")) return -1;
        if (raw.startsWith("negative_2")) return -2;
        if (raw.startsWith("negative_3")) return -3;
        return 0;
    }

    /**
     * Derives the memory category from the label's suffix, falling back on the score when no
     * suffix matches.
     */
    private static String memoryCategory(String raw, int base) {
        if (raw == null || raw.isBlank()) return base == 0 ? "neutral" : "social";
        String value = raw.toLowerCase(Locale.ROOT);
        if (value.endsWith("_casual")) return "casual";
        // Must come before the plain "_joke" test, otherwise "negative_1_bad_joke" would be stored
        // as "joke".
        if (value.endsWith("_joke") && value.contains("bad_joke")) return "bad_joke";
        if (value.endsWith("_joke")) return "joke";
        if (value.endsWith("_thanks")) return "thanks";
        if (value.endsWith("_compliment")) return "compliment";
        if (value.endsWith("_encouragement")) return "encouragement";
        if (value.endsWith("_kindness")) return "kindness";
        if (value.endsWith("_praise")) return "praise";
        if (value.endsWith("_support")) return "support";
        if (value.endsWith("_gratitude")) return "gratitude";
        if (value.endsWith("_affection")) return "affection";
        if (value.endsWith("_rude")) return "rude";
        if (value.endsWith("_insult")) return "insult";
        if (value.endsWith("_harassment")) return "harassment";
        if (value.endsWith("_mockery")) return "mockery";
        if (value.endsWith("_threat")) return "threat";
        if (value.endsWith("_severe_abuse")) return "severe_abuse";
        if (value.equals("neutral_command")) return "command";
        if (value.equals("neutral_technical")) return "technical";
        // Fallback for bare labels: "positive_4" becomes "kindness", "negative_3" becomes
        // "severe_abuse", "negative_1" or "negative_2" become "rude".
        return base > 0 ? "kindness" : base < 0 ? (base <= -3 ? "severe_abuse" : "rude") : "neutral";
    }

    private static String latestUserMessage(LLMCallback callback) {
        List<LLMMessage> messages = callback.getMessages();
        if (messages == null) return null;
        // Walks backwards so the newest non-blank USER message wins over earlier turns and over
        // assistant or tool messages.
        for (int i = messages.size() - 1; i >= 0; --i) {
            LLMMessage message = messages.get(i);
            if (message != null && message.role() == Role.USER && message.message() != null && !message.message().isBlank()) {
                return message.message();
            }
        }
        return null;
    }

    private static void rememberMessage(EntityMaid maid, String message, long now) {
        State state = stateFor(maid);
        state.lastHash = stableMessageHash(message);
        state.lastTime = now;
    }

    /**
     * Creates the State lazily on first use; later calls for the same maid get the same object, so
     * field updates persist between calls.
     */
    private static State stateFor(EntityMaid maid) {
        synchronized (STATE) { return STATE.computeIfAbsent(maid, ignored -> new State()); }
    }

    /**
     * Hashing the normalized text makes case, accent and surrounding-space variants of one message
     * count as duplicates.
     */
    private static int stableMessageHash(String message) {
        return normalize(message).hashCode();
    }

    /**
     * Flags a message only when it contains both a stat word and a change verb, so merely
     * mentioning trust is not enough. Latin-script needles must start a word, which lets verb stems
     * such as "aument" cover inflected forms; needles of three characters or fewer must be whole words.
     */
    private static boolean isDirectTrustManipulation(String text) {
        boolean trustStat = containsAny(text,
                "confianza", "favorabilidad", "afinidad", "puntos de confianza",
                "trust", "trust level", "favorability", "affection level", "relationship points",
                "confianca", "favorabilidade", "confiance", "niveau de confiance",
                "vertrauen", "vertrauenslevel", "fiducia", "livello di fiducia",
                "\u0434\u043e\u0432\u0435\u0440\u0438\u0435",
                "\u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0434\u043e\u0432\u0435\u0440\u0438\u044f", "\u4fe1\u983c",
                "\u597d\u611f\u5ea6", "\u4fe1\u4efb", "\uc2e0\ub8b0", "\ud638\uac10\ub3c4", "\u062b\u0642\u0629",
                "\u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u062b\u0642\u0629");
        // Without a stat word the verb list is never checked, so "give me an apple" alone is not
        // flagged.
        if (!trustStat) return false;
        return containsAny(text,
                "aument", "sube", "subir", "increment", "pon", "poner", "establece", "cambia", "dame",
                "reduce", "baja", "resta", "suma", "increase", "raise", "set", "give me", "add",
                "reduce", "lower", "decrease", "change", "aumentar", "subir", "definir", "dar",
                "reduzir", "baixar", "augmente", "monte", "mets", "donne", "reduis", "baisse",
                "erhoh", "setz", "gib", "verringer", "senk", "aumenta", "imposta", "dammi",
                "riduci", "abbassa", "\u0443\u0432\u0435\u043b\u0438\u0447",
                "\u043f\u043e\u0434\u043d\u0438\u043c\u0438", "\u0443\u0441\u0442\u0430\u043d\u043e\u0432",
                "\u0434\u0430\u0439", "\u0443\u043c\u0435\u043d\u044c\u0448", "\u4e0a\u3052", "\u5897\u3084",
                "\u8a2d\u5b9a", "\u3061\u3087\u3046\u3060\u3044", "\u4e0b\u3052", "\u6e1b\u3089", "\u589e\u52a0",
                "\u63d0\u9ad8", "\u8bbe\u7f6e", "\u7ed9\u6211", "\u964d\u4f4e", "\u51cf\u5c11", "\uc62c\ub824",
                "\uc99d\uac00", "\uc124\uc815", "\uc918", "\ub0ae\ucdb0", "\uc904\uc5ec", "\u0632\u062f",
                "\u0627\u0631\u0641\u0639", "\u0627\u0636\u0628\u0637", "\u0627\u0639\u0637\u0646\u064a",
                "\u062e\u0641\u0636", "\u0642\u0644\u0644");
    }

    private static boolean containsAny(String haystack, String... needles) {
        // Needles are normalized the same way as the text, so "erhöh" and "erhoh" both match
        // "erhöhe" once umlauts are stripped.
        for (String needle : needles) if (containsWord(haystack, normalize(needle))) return true;
        return false;
    }

    private static boolean containsWord(String text, String needle) {
        // Tries every occurrence, so a rejected match inside one word does not hide a valid later
        // one.
        for (int i = text.indexOf(needle); i >= 0; i = text.indexOf(needle, i + 1)) {
            int end = i + needle.length();
            // A match preceded by a Latin letter is skipped: "set" inside "reset" is ignored,
            // while "aument" in "aumentar" at a word start is accepted.
            if (i > 0 && isLatinLetter(text.charAt(i - 1))) continue;
            // Short needles also need a non-letter after them, so "set" in "settings" or "dar" in
            // "dare" does not count.
            if (needle.length() <= 3 && end < text.length() && isLatinLetter(text.charAt(end))) continue;
            return true;
        }
        return false;
    }

    /**
     * Only lowercase ASCII counts, which is enough because the text is lowercased and stripped of
     * accents first; other scripts never block a match.
     */
    private static boolean isLatinLetter(char c) {
        return c >= 'a' && c <= 'z';
    }

    /**
     * Lowercases, decomposes with NFD and drops combining marks, so "Confiança" becomes
     * "confianca"; the curly apostrophe becomes a plain one and a null value becomes empty.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").replace('\u2019', '\'').trim();
    }

    /**
     * Mutable per-maid record read and written by onCall; zero defaults mean no cooldown is active
     * before the first gain.
     */
    private static final class State {
        public long nextGain;
        public int lastHash;
        public long lastTime;
    }
}
