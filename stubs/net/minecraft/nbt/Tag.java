// Stand-in for Minecraft's NBT Tag: a value that can be deep-copied.
package net.minecraft.nbt;

public interface Tag {
    int TAG_COMPOUND = 10;

    Tag m_6426_();
}
