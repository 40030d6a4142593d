// Stand-in for Minecraft's NBT ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public boolean add(Tag tag) {
        return tags.add(tag);
    }

    public int size() {
        return tags.size();
    }

    // An index past the end, or an element that is not a compound, reads as an empty compound.
    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
