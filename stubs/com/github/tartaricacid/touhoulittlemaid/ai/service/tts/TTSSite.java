// Stand-in for the maid host's text-to-speech site: when enabled it keeps the lines it was asked to speak.
package com.github.tartaricacid.touhoulittlemaid.ai.service.tts;

import java.util.ArrayList;
import java.util.List;

public class TTSSite {
    private final List<String> spoken = new ArrayList<>();
    private final boolean enabled;

    public TTSSite(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }

    public void speak(String text) {
        spoken.add(text);
    }

    public List<String> getSpoken() {
        return spoken;
    }
}
