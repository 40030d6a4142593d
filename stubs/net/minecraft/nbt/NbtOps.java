// Stand-in for Minecraft's NbtOps: the NBT format that ItemStack.CODEC writes and reads.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }
}
