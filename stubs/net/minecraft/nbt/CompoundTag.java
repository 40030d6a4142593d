// Stand-in for Minecraft's NBT CompoundTag: named tags in the order they were put. The readers
// fall back when a key is missing or holds another kind of tag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /**
     * Only an IntTag is read here; Minecraft's CompoundTag reads any numeric tag as an int.
     */
    public int getIntOr(String key, int fallback) {
        return get(key) instanceof IntTag tag ? tag.value() : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return get(key) instanceof StringTag tag ? tag.value() : fallback;
    }

    /**
     * Only a ByteTag is read here; Minecraft's reads any numeric tag, treating non-zero as true.
     */
    public boolean getBooleanOr(String key, boolean fallback) {
        return get(key) instanceof ByteTag tag ? tag.value() != 0 : fallback;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return get(key) instanceof ListTag tag ? tag : new ListTag();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public String toString() {
        var text = new StringBuilder("{");
        tags.forEach((key, tag) -> text.append(text.length() > 1 ? ", " : "").append(key).append(':').append(tag));
        return text.append('}').toString();
    }
}
