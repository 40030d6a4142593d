// Stand-in for Minecraft's NBT IntTag.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
