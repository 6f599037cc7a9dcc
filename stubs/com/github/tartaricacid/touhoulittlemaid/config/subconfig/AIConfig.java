// Stand-in for the maid host's AI config: the switch for spoken (TTS) replies.
package com.github.tartaricacid.touhoulittlemaid.config.subconfig;

public final class AIConfig {
    public static final BooleanValue TTS_ENABLED = new BooleanValue(false);

    private AIConfig() {
    }

    public static final class BooleanValue {
        private final boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public Boolean get() {
            return value;
        }
    }
}
