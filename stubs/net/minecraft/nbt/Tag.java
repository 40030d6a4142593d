// Stand-in for Minecraft's NBT Tag: one value of a payload.
package net.minecraft.nbt;

public interface Tag {
}
