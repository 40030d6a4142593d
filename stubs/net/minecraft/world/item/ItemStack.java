// Stand-in for Minecraft's ItemStack: an item id, a count and a components tag (a name or
// enchantments, say). It is empty with no item or a count under 1. CODEC writes it as NBT.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            var tag = new CompoundTag();
            tag.putString("id", stack.item);
            tag.putInt("count", stack.count);
            tag.put("components", stack.components);
            // NbtOps is the only format, so T is Tag.
            return DataResult.success((T) tag);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag) || !tag.contains("id")) {
                return DataResult.error("Not an item stack: " + input);
            }
            return DataResult.success(new ItemStack(
                    tag.getStringOr("id", ""), tag.getIntOr("count", 1), tag.getCompoundOrEmpty("components")));
        }
    };

    private final String item;
    private final int count;
    private final CompoundTag components;

    public ItemStack(String item, int count) {
        this(item, count, new CompoundTag());
    }

    public ItemStack(String item, int count, CompoundTag components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return item.isEmpty() || item.equals("minecraft:air") || count < 1;
    }

    // Nothing here changes a stack or its components tag once it is made, so a copy may share the tag.
    public ItemStack copy() {
        return new ItemStack(item, count, components);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.item.equals(second.item) && first.components.toString().equals(second.components.toString());
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + item + (components.isEmpty() ? "" : components.toString());
    }
}
