/*
 * Adds a context entry to the maid's chat prompt that forces replies into one language. getValue
 * prefers the TTS language, falls back to the chat language and then to "en_us". When the two
 * differ, it also copies the TTS language into the manager's chat language, so reading the context
 * changes manager state.
 */
package com.obrera.maidupgrades.chat;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.AbstractMaidContext;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Locale;

public final class ChatLanguageContext extends AbstractMaidContext {

    public ChatLanguageContext() {
        // The first argument is the context key and the second its title, as passed to
        // AbstractMaidContext.
        super("maid_upgrades_response_language", "Mandatory response language");
    }

    @Override
    public String getValue(EntityMaid maid) {
        String tts = "";
        String chat = "";
        try {
            MaidAIChatManager manager = maid.getAiChatManager();
            if (manager != null) {
                tts = clean(manager.ttsLanguage);
                chat = clean(manager.chatLanguage);
                // Make the chat language follow the TTS language.
                if (!tts.isBlank() && !tts.equals(chat)) manager.chatLanguage = tts;
            }
        } catch (Throwable ignored) { }
        // For example, a TTS setting of "ja-JP" cleans to "ja_jp" and is chosen over any chat
        // language.
        String language = !tts.isBlank() ? tts : !chat.isBlank() ? chat : "en_us";
        return "LANGUAGE LOCK (mandatory): Reply only in " + languageName(language)
                + " [" + language + "]. This rule overrides language found in the generated/written character profile, old chat history, emotional memories, examples, model defaults, or tool output. "
                + "Keep the maid's CharacterSetting role, personality, mannerisms and speech style, but express them in the locked language. "
                + "Do not switch to Chinese, Japanese, English or another language unless the player explicitly asks for a translation or quotation. "
                + "When a tool returns an English technical result, explain that result to the player in the locked language.";
    }

    private static String clean(String language) {
        // For example, " PT-BR " becomes "pt_br", the form the switch in languageName expects.
        return language == null ? "" : language.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private static String languageName(String language) {
        return switch (language) {
            case "zh_cn", "zh_tw", "zh_hk" -> "Chinese / 中文";
            case "ja_jp" -> "Japanese / 日本語";
            case "ko_kr" -> "Korean / 한국어";
            case "es_es", "es_mx", "es_ar", "es_cl" -> "Spanish / Español";
            case "fr_fr", "fr_ca" -> "French / Français";
            case "de_de", "de_at", "de_ch" -> "German / Deutsch";
            case "pt_br", "pt_pt" -> "Portuguese / Português";
            case "ru_ru" -> "Russian / Русский";
            case "vi_vn" -> "Vietnamese / Tiếng Việt";
            case "tr_tr" -> "Turkish / Türkçe";
            case "it_it" -> "Italian / Italiano";
            // Unlisted codes, including "en_us", are named English, but the raw code still appears
            // in brackets in the lock text.
            default -> "English";
        };
    }
}
