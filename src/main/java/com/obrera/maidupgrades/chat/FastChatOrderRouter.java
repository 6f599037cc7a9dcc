/*
 * Handles plain chat orders without the language model: the raw message is normalized once, then
 * tested in turn as a stop order, a home order when home features are enabled, and finally a
 * mining request. Stop and home orders must match a whole known phrase, optionally wrapped in "por
 * favor". A mining request needs an intent word and a 1-3 digit quantity; the item text is taken
 * after the number, or else from the words before it with intent words removed.
 */
package com.obrera.maidupgrades.chat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.DemolitionFeatureGate;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.MaidHomeData;
import com.obrera.maidupgrades.mining.MiningTaskService;
import com.obrera.maidupgrades.remote.RemoteMaidActions;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic fast path for simple chat orders: stop, home commands and mining requests
 * of the form "intent + quantity + item" are recognized by phrase matching and executed directly.
 */
public final class FastChatOrderRouter {

    /**
     * Captures 1-3 digits without a leading zero and not touching other digits, so "1000" yields
     * no match rather than "100".
     */
    private static final Pattern NUMBER = Pattern.compile("(?<!\\d)([1-9]\\d{0,2})(?!\\d)");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    private FastChatOrderRouter() {
    }

    /**
     * Checks run in a fixed order and the first match returns, so "stop" is never mistaken for a
     * home or mining order.
     */
    public static void tryHandle(EntityMaid maid, String rawMessage) {
        if (maid == null || rawMessage == null || rawMessage.isBlank()) return;
        String text = normalize(rawMessage);
        if (text.isEmpty()) return;

        if (isStopCommand(text)) { RemoteMaidActions.stopAndIdle(maid); return; }

        if (SystemFeatureConfig.homeEnabled()) {
            if (isMarkHomeCommand(text)) { MaidHomeData.markHome(maid); return; }
            if (isGoHomeCommand(text)) {
                // Only start a route when a home exists and the maid is not already heading there.
                if (!MaidHomeData.hasHome(maid) || MaidHomeData.isGoing(maid)) return;
                MaidHomeData.startGoHome(maid);
                return;
            }
        }
        tryStartMining(maid, text);
    }

    private static void tryStartMining(EntityMaid maid, String text) {
        // No new mining order starts while one is active, and a quantity alone without an intent
        // word is ignored.
        if (MiningTaskService.isActive(maid) || !containsMiningIntent(text)) return;
        Matcher numberMatch = NUMBER.matcher(text);
        if (!numberMatch.find()) return;
        int qty;
        try {
            qty = Integer.parseInt(numberMatch.group(1));
        } catch (NumberFormatException e) {
            return;
        }
        // Limits orders to 1..256; "dame 300 piedra" is dropped rather than clamped.
        if (qty < 1 || qty > 256) return;

        String itemQuery = extractMiningQuery(text, numberMatch.start(), numberMatch.end());
        if (itemQuery.isBlank()) return;
        try {
            DemolitionFeatureGate.startOrder(maid, itemQuery, qty);
        } catch (Throwable ignored) {
            // Best-effort fast path. Failures must never break normal chat delivery.
        }
    }

    /**
     * "dame 64 bloques de piedra" gives "piedra" from the text after the number; "mina piedra 10"
     * has nothing after it and gives "piedra" from the words before.
     */
    private static String extractMiningQuery(String text, int numberStart, int numberEnd) {
        String after = text.substring(numberEnd).trim();
        String before = text.substring(0, numberStart).trim();
        String candidate = cleanupQuery(after);
        if (!candidate.isBlank()) return candidate;
        return cleanupQuery(removeIntentWords(before));
    }

    private static String cleanupQuery(String value) {
        String out = value;
        out = out.replaceAll("^[,;:.!?]+", "").trim();
        out = out.replaceAll("[?!.;,]+$", "").trim();
        // Strips unit words in Spanish phrasing, turning "bloques de piedra" into "piedra" and "de
        // bloques de arena" into "arena".
        out = out.replaceFirst("^(de\\s+)?(bloques?|items?|unidades?)\\s+de\\s+", "");
        out = out.replaceFirst("^(bloques?|items?|unidades?)\\s+", "");
        out = out.replaceFirst("^de\\s+", "");
        out = out.replaceFirst("^(por\\s+favor\\s+)", "");
        out = out.replaceFirst("\\s+(por\\s+favor)$", "");
        return out.trim();
    }

    /**
     * Works on whole words only because each word is replaced with its surrounding spaces; the
     * list also drops filler such as "please", "me" and "puedes".
     */
    private static String removeIntentWords(String text) {
        String padded = " " + text + " ";
        String[] words = {
                "dame", "darme", "trae", "traeme", "consigue", "conseguime", "consigueme",
                "recolecta", "recolectame", "recoge", "recogeme", "rompe", "rompeme", "destruye",
                "destruyeme", "mina", "miname", "busca", "buscame", "quiero", "necesito", "obten",
                "obtenme", "get", "bring", "give", "collect", "gather", "break", "mine", "fetch",
                "please", "me", "can", "you", "puedes"
        };
        // Each pass removes every non-overlapping occurrence of that word before the next word is
        // tried.
        for (String word : words) padded = padded.replace(" " + word + " ", " ");
        return SPACES.matcher(padded).replaceAll(" ").trim();
    }

    /**
     * Padding with spaces makes " mine " match only the whole word, so "mineral" alone carries no
     * intent.
     */
    private static boolean containsMiningIntent(String text) {
        String padded = " " + text + " ";
        String[] intents = {
                " dame ", " darme ", " trae ", " traeme ", " consigue ", " consigueme ",
                " recolecta ", " recolectame ", " recoge ", " recogeme ", " rompe ", " rompeme ",
                " destruye ", " mina ", " miname ", " obten ", " obtenme ", " get ", " bring ",
                " give ", " collect ", " gather ", " break ", " mine ", " fetch "
        };
        for (String intent : intents) if (padded.contains(intent)) return true;
        return false;
    }

    /**
     * Whole-message comparison: "stop" alone triggers, but "stop mining the iron" does not.
     */
    private static boolean isStopCommand(String text) {
        return matchesAny(text,
                "detente", "deten la orden", "deten esta orden", "deten el trabajo", "para la orden",
                "cancela la orden", "cancelar orden", "cancela el trabajo", "deja de hacerlo",
                "stop", "stop order", "cancel order", "stop the order", "stop working");
    }

    private static boolean isGoHomeCommand(String text) {
        return matchesAny(text,
                "ve a casa", "ve a tu casa", "ve a hogar", "ve a tu hogar", "vete a casa", "vete a tu casa",
                "regresa a casa", "regresa a tu casa", "regresa a hogar", "vuelve a casa", "vuelve a tu casa",
                "vuelve a hogar", "ir a hogar", "ir a casa", "anda a casa", "anda a tu casa",
                "go home", "return home", "go to your home", "head home");
    }

    private static boolean isMarkHomeCommand(String text) {
        return matchesAny(text,
                "marca hogar", "marca tu hogar", "marca casa", "marca tu casa", "guardar hogar",
                "guarda tu hogar", "guarda casa", "guarda tu casa", "establece hogar", "establece tu hogar",
                "recuerda este lugar como hogar", "mark home", "mark your home", "set home", "set your home",
                "save home");
    }

    private static boolean matchesAny(String text, String... exactPhrases) {
        for (String phrase : exactPhrases) {
            // Only three shapes are accepted: the phrase alone, with " por favor" after it, or
            // with "por favor " before it.
            if (text.equals(phrase) || text.equals(phrase + " por favor") || text.equals("por favor " + phrase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After accent stripping and lowercasing, every character outside a-z, digits and "_:@+./ -"
     * becomes a space and runs of spaces collapse, so "¿Detente, por favor!" becomes "detente por
     * favor"; text in other scripts becomes empty and is ignored by tryHandle.
     */
    private static String normalize(String value) {
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD);
        String withoutAccents = decomposed.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        String cleaned = withoutAccents.replace('\u00BF', ' ').replace('\u00A1', ' ');
        cleaned = cleaned.replaceAll("[^a-z0-9_:@+./ -]", " ");
        return SPACES.matcher(cleaned).replaceAll(" ").trim();
    }
}
