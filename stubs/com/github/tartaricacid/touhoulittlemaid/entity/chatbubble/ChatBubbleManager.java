// Stand-in for the maid host's chat bubbles: lines shown above a maid, each kept until it expires.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

import java.util.ArrayList;
import java.util.List;

public class ChatBubbleManager {
    /** How long a bubble stays, in ticks. */
    private static final int DEFAULT_TICKS = 100;

    private final List<Bubble> bubbles = new ArrayList<>();

    /** Adds a line; a negative duration means the default. */
    public void addLLMChatText(String text, long durationTicks) {
        bubbles.add(new Bubble(text, durationTicks < 0 ? DEFAULT_TICKS : durationTicks));
    }

    public void addTextChatBubble(String text) {
        addLLMChatText(text, -1L);
    }

    public void tick() {
        bubbles.removeIf(bubble -> --bubble.ticksLeft <= 0);
    }

    public List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        bubbles.forEach(bubble -> texts.add(bubble.text));
        return texts;
    }

    private static final class Bubble {
        private final String text;
        private long ticksLeft;

        private Bubble(String text, long ticksLeft) {
            this.text = text;
            this.ticksLeft = ticksLeft;
        }
    }
}
