// Stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> values = new ArrayList<>();

    public boolean add(Tag tag) {
        // Accepts any tag, unlike Minecraft's ListTag, which returns false for a tag of another
        // element type.
        return values.add(tag);
    }

    public int size() {
        return values.size();
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag value : values) {
            copy.values.add(value.m_6426_());
        }
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag tag && values.equals(tag.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
