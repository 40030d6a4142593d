// Stand-in for Minecraft's NBT ByteTag, which holds booleans as 0 and 1.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    @Override
    public String toString() {
        return value + "b";
    }
}
