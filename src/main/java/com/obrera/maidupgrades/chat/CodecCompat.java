/*
 * Static factories for codecs that each read one named string field, such as "block", from an
 * encoded object.
 */
package com.obrera.maidupgrades.chat;

import com.mojang.serialization.Codec;

public final class CodecCompat {
    private CodecCompat() {
    }

    public static Codec<String> assessmentCodec() {
        return Codec.STRING.fieldOf("assessment").codec();
    }

    public static Codec<String> actionCodec() {
        return Codec.STRING.fieldOf("action").codec();
    }

    public static Codec<String> blockCodec() {
        return Codec.STRING.fieldOf("block").codec();
    }
}
