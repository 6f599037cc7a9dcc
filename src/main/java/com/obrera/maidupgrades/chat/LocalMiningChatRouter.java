/*
 * Handles a chat line locally when it reads as a mining request, turning it into a (query, count)
 * order. tryHandle normalizes the text, requires a mining verb and a standalone number, and takes
 * the item name from extractQuery and cleanupQuery. It returns true only when
 * DemolitionFeatureGate.startOrder accepts; on every other path it returns false and leaves the
 * message unhandled.
 */
package com.obrera.maidupgrades.chat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.DemolitionFeatureGate;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server-side Spanish/regex bridge for Rompebloques. It only fires for explicit obtain/mine verbs plus a
 * quantity from 1 to 256 and hands the order to {@link DemolitionFeatureGate}. Anything else stays on the
 * normal AI path.
 */
public final class LocalMiningChatRouter {
    /**
     * Matches a run of one to three digits with no digit on either side, so "1000" yields no match
     * and only the first qualifying number is used.
     */
    private static final Pattern NUMBER = Pattern.compile("(?<!\\d)(\\d{1,3})(?!\\d)");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    /**
     * Runs on normalized text, so "tráeme" matches as "traeme"; the word boundaries stop "mina"
     * matching inside "minar".
     */
    private static final Pattern MINING_INTENT = Pattern.compile(
            "\\b(dame|darme|trae|traeme|consigue|conseguime|consigueme|recolecta|recolectame|recoge|"
                    + "recogeme|rompe|rompeme|destruye|destruyeme|mina|miname|busca|buscame|quiero|"
                    + "obten|obtenme|necesito)\\b");

    private LocalMiningChatRouter() {
    }

    public static boolean tryHandle(EntityMaid maid, String rawMessage) {
        if (maid == null || rawMessage == null || rawMessage.isBlank()) return false;
        String text = normalize(rawMessage);
        if (text.isEmpty() || !MINING_INTENT.matcher(text).find()) return false;

        // Conservative interception: without an explicit number this remains
        // normal conversation.
        Matcher matcher = NUMBER.matcher(text);
        if (!matcher.find()) return false;
        int count;
        try {
            count = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return false;
        }
        if (count < 1 || count > 256) return false;

        // Example: "dame 64 bloques de piedra, por favor" gives count 64 and query "piedra".
        String query = extractQuery(text, matcher.start(), matcher.end());
        if (query.isBlank()) return false;

        try {
            String result = DemolitionFeatureGate.startOrder(maid, query, count);
            // A null result or any reply without the "ORDER_ACCEPTED:" prefix counts as not
            // handled.
            return result != null && result.startsWith("ORDER_ACCEPTED:");
        } catch (Throwable ignored) {
            // A local shortcut failure must never take the chat packet down.
            return false;
        }
    }

    /**
     * Prefers the text after the number. Only when that is empty does it use the text before the
     * number with the verbs blanked out, e.g. "quiero piedra 10" → "piedra".
     */
    private static String extractQuery(String text, int numberStart, int numberEnd) {
        String after = cleanupQuery(text.substring(numberEnd));
        if (!after.isBlank()) return after;

        String before = text.substring(0, numberStart);
        before = MINING_INTENT.matcher(before).replaceAll(" ");
        return cleanupQuery(before);
    }

    /**
     * Strips filler in a fixed order: edge punctuation, a leading "por favor", unit words such as
     * "bloques de", articles, then a trailing "por favor". Each step is anchored, so it removes at
     * most one prefix or suffix.
     */
    private static String cleanupQuery(String query) {
        String value = query == null ? "" : query.trim();
        value = value.replaceAll("^[,;:.!?¿¡]+", "").trim();
        value = value.replaceAll("[?!.;,]+$", "").trim();
        value = value.replaceFirst("^(?:por\\s+favor\\s+)", "");
        value = value.replaceFirst("^(?:de\\s+)?(?:bloques?|items?|unidades?)\\s+de\\s+", "");
        value = value.replaceFirst("^(?:bloques?|items?|unidades?)\\s+", "");
        value = value.replaceFirst("^de\\s+(?:los?\\s+|las?\\s+)?", "");
        value = value.replaceFirst("^(?:un|una|unos|unas)\\s+", "");
        value = value.replaceFirst("^(?:por\\s+favor\\s+)", "");
        value = value.replaceFirst("[\\s?!.;,]+(?:por\\s+favor)$", "");
        return SPACES.matcher(value.trim()).replaceAll(" ");
    }

    /**
     * Splits accents apart (NFD), drops the combining marks, lower-cases with Locale.ROOT, turns ¿
     * and ¡ into spaces and collapses whitespace, so the patterns only need unaccented lower-case
     * forms.
     */
    private static String normalize(String raw) {
        String value = Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('¿', ' ')
                .replace('¡', ' ');
        return SPACES.matcher(value.trim()).replaceAll(" ");
    }
}
