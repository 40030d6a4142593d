/*
 * Bridges the Curios accessory inventory into Better Revive graves through two-phase transactions.
 * Capture scans the normal and cosmetic stacks of every slot type and copies occupied slots that
 * do not hold a grave compass into a sorted list. That list is encoded to NBT along with fallback
 * stack copies, and commit clears the live slots only if every one still matches. Restore decodes
 * and validates the NBT and resolves each entry to an empty slot that accepts it; its commit then
 * writes the stacks and render flags back. A changed flag makes a repeated commit, or a rollback
 * before commit, do nothing, and rollback refuses to overwrite slots whose contents have since
 * changed.
 */
package de.selrivik.better_revive_curios;

import de.selrivik.better_revive.api.AddonInventoryRestoreTransaction;
import de.selrivik.better_revive.api.AddonInventorySnapshot;
import de.selrivik.better_revive.api.AddonInventoryTransaction;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveInventoryAddon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosGraveInventoryAddon implements GraveInventoryAddon {
    private static final Identifier ID = Identifier.fromNamespaceAndPath(BetterReviveCurios.MOD_ID, "inventory");
    /**
     * Payload version written by encode. Decode rejects any other value, including a missing key,
     * which reads as -1.
     */
    private static final int FORMAT = 1;
    private static final String FORMAT_KEY = "Format";
    private static final String COUNT_KEY = "Count";
    private static final String SLOTS_KEY = "Slots";
    private static final String TYPE_KEY = "Type";
    private static final String COSMETIC_KEY = "Cosmetic";
    private static final String INDEX_KEY = "Index";
    private static final String RENDER_KEY = "Render";
    private static final String STACK_KEY = "Stack";

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public AddonInventoryTransaction beginCapture(ServerPlayer player) {
        // Having no Curios inventory means there is nothing to capture, so an empty transaction is
        // returned instead of an error.
        var curios = CuriosApi.getCuriosInventory(player).orElse(null);
        if (curios == null) return emptyCapture();

        var captured = captureSlots(curios);
        if (captured.isEmpty()) return emptyCapture();
        // Keeps the written Count within the 64-slot ceiling that decode enforces.
        if (captured.size() > 64) {
            throw new IllegalStateException(
                    "Curios contains " + captured.size() + " occupied slots; Better Revive API 1.0 permits at most 64");
        }

        var data = encode(player, captured);
        // Copies again, so the snapshot's stacks stay separate from the captured stacks that
        // commit compares against. Both follow the sorted slot order used by the encoded payload.
        var fallbackStacks = captured.stream().map(slot -> slot.stack().copy()).toList();
        var snapshot = new AddonInventorySnapshot(data, fallbackStacks);

        return new AddonInventoryTransaction() {
            // Set when commit clears the slots. Rollback acts only while it is true and resets it,
            // so commit may run again afterwards.
            private boolean changed;

            @Override
            public AddonInventorySnapshot snapshot() {
                return snapshot;
            }

            @Override
            public void commit() {
                if (changed) return;
                // Every slot is verified before any slot is cleared, so a mismatch throws while
                // nothing has been removed.
                verifyCapturedSlots(captured);
                changed = true;
                for (var slot : captured) {
                    slot.inventory().setStackInSlot(slot.index(), ItemStack.EMPTY);
                    slot.handler().updateActiveState(slot.index());
                }
            }

            @Override
            public void rollback() {
                if (!changed) return;
                for (var slot : captured) {
                    // The first pass only checks. A slot refilled with a different item aborts the
                    // whole rollback before any write. A slot already holding an equal stack
                    // passes and is left alone by the second pass.
                    var current = slot.inventory().getStackInSlot(slot.index());
                    if (!current.isEmpty() && !sameStack(current, slot.stack())) {
                        throw new IllegalStateException("Cannot roll back occupied Curios slot " + slot.key());
                    }
                }
                for (var slot : captured) {
                    if (slot.inventory().getStackInSlot(slot.index()).isEmpty()) {
                        // Written as a fresh copy, so the captured stack stays intact for a later
                        // commit or rollback.
                        slot.inventory().setStackInSlot(slot.index(), slot.stack().copy());
                        slot.handler().updateActiveState(slot.index());
                    }
                }
                changed = false;
            }
        };
    }

    @Override
    public AddonInventoryRestoreTransaction beginRestore(ServerPlayer player, CompoundTag encoded) {
        // Grave compasses are dropped from the decoded entries, so a payload holding only
        // compasses yields an empty transaction.
        var stored = decode(player, encoded)
                .stream().filter(slot -> !BetterReviveApi.isGraveCompass(slot.stack())).toList();
        if (stored.isEmpty()) return emptyRestore();

        var curios = CuriosApi.getCuriosInventory(player).orElse(null);
        // Unlike capture, a missing inventory is an error here because there are stored items to
        // place.
        if (curios == null) throw new IllegalStateException("Player has no Curios inventory");
        // Compasses already sitting in any Curios slot are cleared right away while the
        // transaction is built, not in commit. Rollback does not put them back.
        removeMatchingItems(curios, BetterReviveApi::isGraveCompass);
        // Throws before any stored item is written if even one target cannot be used.
        var targets = resolveRestoreSlots(curios, stored);

        return new AddonInventoryRestoreTransaction() {
            private boolean changed;

            @Override
            public void commit() {
                if (changed) return;
                // Each target must still hold the stack recorded at resolve time, which was
                // required to be empty. An item placed since then aborts the commit before any
                // write.
                verifyRestoreTargets(targets);
                changed = true;
                for (var target : targets) {
                    var slot = target.stored();
                    target.inventory().setStackInSlot(slot.index(), slot.stack().copy());
                    // setRenderState ignores indices beyond the handler's render list.
                    setRenderState(target.handler(), slot.index(), slot.render());
                    target.handler().updateActiveState(slot.index());
                }
            }

            @Override
            public void rollback() {
                if (!changed) return;
                for (var target : targets) {
                    var current = target.inventory().getStackInSlot(target.stored().index());
                    // Aborts if any target now holds something other than the restored stack. For
                    // example, a target restored with 3 of an item that now holds 2 fails
                    // sameStack.
                    if (!current.isEmpty() && !sameStack(current, target.stored().stack())) {
                        throw new IllegalStateException("Cannot roll back changed Curios slot " + target.stored().key());
                    }
                }
                for (var target : targets) {
                    int index = target.stored().index();
                    // Puts back the empty stack and render flag recorded by resolveRestoreSlots,
                    // copying the stack so the recorded value stays unchanged.
                    target.inventory().setStackInSlot(index, target.previous().copy());
                    setRenderState(target.handler(), index, target.previousRender());
                    target.handler().updateActiveState(index);
                }
                changed = false;
            }
        };
    }

    @Override
    public void restore(ServerPlayer player, CompoundTag encoded) throws Exception {
        // One-step restore with no rollback handle. Validation errors from beginRestore or commit
        // propagate to the caller.
        beginRestore(player, encoded).commit();
    }

    @Override
    public int removeMatchingItems(ServerPlayer player, Predicate<ItemStack> matcher) {
        var curios = CuriosApi.getCuriosInventory(player).orElse(null);
        // Returns the number of slots cleared, not the number of items, and 0 when the player has
        // no Curios inventory.
        return curios == null ? 0 : removeMatchingItems(curios, matcher);
    }

    private static int removeMatchingItems(ICuriosItemHandler curios, Predicate<ItemStack> matcher) {
        int removed = 0;
        for (var handler : curios.getCurios().values()) {
            removed += removeMatchingItems(handler.getStacks(), matcher);
            removed += removeMatchingItems(handler.getCosmeticStacks(), matcher);
        }
        return removed;
    }

    private static int removeMatchingItems(IDynamicStackHandler inventory, Predicate<ItemStack> matcher) {
        int removed = 0;
        for (int index = 0; index < inventory.getSlots(); index++) {
            var stack = inventory.getStackInSlot(index);
            if (!stack.isEmpty() && matcher.test(stack)) {
                inventory.setStackInSlot(index, ItemStack.EMPTY);
                removed++;
            }
        }
        return removed;
    }

    private static List<CapturedSlot> captureSlots(ICuriosItemHandler curios) {
        var captured = new ArrayList<CapturedSlot>();
        // The final sort orders slots by type, then by cosmetic flag (false first), then by index.
        // For example, ring/curio[1] comes before ring/cosmetic[0]. The result is an unmodifiable
        // copy.
        curios.getCurios().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    var handler = entry.getValue();
                    captureInventory(captured, entry.getKey(), false, handler, handler.getStacks());
                    captureInventory(captured, entry.getKey(), true, handler, handler.getCosmeticStacks());
                });
        captured.sort(Comparator.comparing(CapturedSlot::type)
                .thenComparing(CapturedSlot::cosmetic)
                .thenComparingInt(CapturedSlot::index));
        return List.copyOf(captured);
    }

    private static void captureInventory(List<CapturedSlot> captured,
            String type,
            boolean cosmetic,
            ICurioStacksHandler handler,
            IDynamicStackHandler inventory) {
        for (int index = 0; index < inventory.getSlots(); index++) {
            var stack = inventory.getStackInSlot(index);
            if (!stack.isEmpty() && !BetterReviveApi.isGraveCompass(stack)) {
                captured.add(new CapturedSlot(
                        type, cosmetic, index, handler, inventory, stack.copy(), renderState(handler, index)));
            }
        }
    }

    private static CompoundTag encode(ServerPlayer player, List<CapturedSlot> captured) {
        var root = new CompoundTag();
        root.putInt(FORMAT_KEY, FORMAT);
        root.putInt(COUNT_KEY, captured.size());

        var slots = new ListTag();
        for (var slot : captured) {
            var tag = new CompoundTag();
            tag.putString(TYPE_KEY, slot.type());
            tag.putBoolean(COSMETIC_KEY, slot.cosmetic());
            tag.putInt(INDEX_KEY, slot.index());
            tag.putBoolean(RENDER_KEY, slot.render());
            // The registry-aware context lets stack encoding resolve registry entries. getOrThrow
            // turns an encoding failure into an exception that aborts the capture.
            var ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            tag.put(STACK_KEY, ItemStack.CODEC.encodeStart(ops, slot.stack()).getOrThrow());
            slots.add(tag);
        }
        root.put(SLOTS_KEY, slots);
        return root;
    }

    private static List<StoredSlot> decode(ServerPlayer player, CompoundTag encoded) {
        if (encoded.getIntOr(FORMAT_KEY, -1) != FORMAT || !encoded.contains(SLOTS_KEY)) {
            throw new IllegalArgumentException("Unsupported or incomplete Curios grave payload");
        }

        var slots = encoded.getListOrEmpty(SLOTS_KEY);
        int declaredCount = encoded.getIntOr(COUNT_KEY, -1);
        // Count must equal the list length and lie between 0 and 64. For example, Count 3 with two
        // slot tags is rejected.
        if (declaredCount != slots.size() || declaredCount < 0 || declaredCount > 64) {
            throw new IllegalArgumentException("Invalid Curios grave slot count");
        }

        var decoded = new ArrayList<StoredSlot>(slots.size());
        var seen = new HashSet<String>();
        for (int index = 0; index < slots.size(); index++) {
            // A non-compound element comes back as an empty compound and then fails the key check.
            var tag = slots.getCompoundOrEmpty(index);
            if (!tag.contains(COSMETIC_KEY) || !tag.contains(RENDER_KEY) || !tag.contains(STACK_KEY)) {
                throw new IllegalArgumentException("Incomplete Curios slot at index " + index);
            }
            // Type and Index are outside the presence check. Their defaults, a blank type and
            // index -1, are rejected by the validation below.
            var type = tag.getStringOr(TYPE_KEY, "");
            var cosmetic = tag.getBooleanOr(COSMETIC_KEY, false);
            int slotIndex = tag.getIntOr(INDEX_KEY, -1);
            boolean render = tag.getBooleanOr(RENDER_KEY, true);
            var encodedStack = tag.get(STACK_KEY);
            if (encodedStack == null) throw new IllegalArgumentException("Missing Curios stack at index " + index);
            var ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            var stack = ItemStack.CODEC.parse(ops, encodedStack).getOrThrow();
            // The record is built before validation so that its key() is available for the
            // duplicate check.
            var stored = new StoredSlot(type, cosmetic, slotIndex, stack, render);
            if (type.isBlank() || type.length() > 128 || slotIndex < 0 || stack.isEmpty()) {
                throw new IllegalArgumentException("Invalid stored Curios slot at index " + index);
            }
            // Each type/cosmetic/index key may appear only once. For example, two entries both
            // keyed ring/curio[0] are rejected.
            if (!seen.add(stored.key())) {
                throw new IllegalArgumentException("Duplicate stored Curios slot " + stored.key());
            }
            decoded.add(stored);
        }
        return List.copyOf(decoded);
    }

    private static List<RestoreSlot> resolveRestoreSlots(ICuriosItemHandler curios, List<StoredSlot> stored) {
        var targets = new ArrayList<RestoreSlot>(stored.size());
        var curiosByType = curios.getCurios();
        for (var slot : stored) {
            // Lookups use the current inventory, so a slot type removed or shrunk since capture
            // fails the restore.
            var handler = curiosByType.get(slot.type());
            if (handler == null) {
                throw new IllegalStateException("Curios slot type no longer exists: " + slot.type());
            }
            IDynamicStackHandler inventory = slot.cosmetic()
                    ? handler.getCosmeticStacks()
                    : handler.getStacks();
            if (slot.index() >= inventory.getSlots()) {
                throw new IllegalStateException("Curios slot no longer exists: " + slot.key());
            }
            // The slot must be empty. This empty copy becomes both the value commit verifies
            // against and the value rollback writes back.
            var previous = inventory.getStackInSlot(slot.index()).copy();
            if (!previous.isEmpty()) {
                throw new IllegalStateException("Curios slot is occupied: " + slot.key());
            }
            // A stored item that the slot no longer accepts fails here, before any write.
            if (!inventory.isItemValid(slot.index(), slot.stack())) {
                throw new IllegalStateException("Curios slot rejects its stored item: " + slot.key());
            }
            targets.add(new RestoreSlot(
                    slot,
                    handler,
                    inventory,
                    previous,
                    renderState(handler, slot.index())));
        }
        return List.copyOf(targets);
    }

    private static void verifyCapturedSlots(List<CapturedSlot> captured) {
        for (var slot : captured) {
            // The index is range-checked first because the slot count can shrink between capture
            // and commit.
            if (slot.index() < slot.inventory().getSlots()
                    && sameStack(slot.inventory().getStackInSlot(slot.index()), slot.stack())) continue;
            throw new IllegalStateException("Curios slot changed during capture: " + slot.key());
        }
    }

    private static void verifyRestoreTargets(List<RestoreSlot> targets) {
        for (var target : targets) {
            var slot = target.stored();
            if (slot.index() < target.inventory().getSlots()
                    && sameStack(target.inventory().getStackInSlot(slot.index()), target.previous())) continue;
            throw new IllegalStateException("Curios slot changed during restore: " + slot.key());
        }
    }

    private static boolean renderState(ICurioStacksHandler handler, int index) {
        // An index with no entry in the render list defaults to true, both at capture and when the
        // previous flag is saved before a restore.
        return index >= 0 && index < handler.getRenders().size() ? handler.getRenders().get(index) : true;
    }

    private static void setRenderState(ICurioStacksHandler handler, int index, boolean render) {
        if (index >= 0 && index < handler.getRenders().size()) {
            handler.getRenders().set(index, render);
        }
    }

    private static boolean sameStack(ItemStack first, ItemStack second) {
        // Two empty stacks are equal. An empty stack and a non-empty one are not.
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() && second.isEmpty();
        // Non-empty stacks must also match in count. For example, 3 arrows against 2 arrows is a
        // mismatch.
        return first.getCount() == second.getCount() && ItemStack.isSameItemSameComponents(first, second);
    }

    /**
     * Returned when nothing is captured. Its snapshot is the API's empty snapshot, and commit and
     * rollback do nothing.
     */
    private static AddonInventoryTransaction emptyCapture() {
        return new AddonInventoryTransaction() {
            @Override
            public AddonInventorySnapshot snapshot() {
                return AddonInventorySnapshot.empty();
            }

            @Override
            public void commit() {
            }

            @Override
            public void rollback() {
            }
        };
    }

    private static AddonInventoryRestoreTransaction emptyRestore() {
        return new AddonInventoryRestoreTransaction() {
            @Override
            public void commit() {
            }

            @Override
            public void rollback() {
            }
        };
    }

    /**
     * One occupied slot seen at capture. It keeps the live handler and inventory so that commit
     * and rollback act on that exact slot.
     */
    private record CapturedSlot(String type,
            boolean cosmetic,
            int index,
            ICurioStacksHandler handler,
            IDynamicStackHandler inventory,
            ItemStack stack,
            boolean render) {
        private String key() {
            // Produces keys such as ring/curio[2] or ring/cosmetic[0] for error messages.
            return type + "/" + (cosmetic ? "cosmetic" : "curio") + "[" + index + "]";
        }
    }

    private record StoredSlot(String type, boolean cosmetic, int index, ItemStack stack, boolean render) {
        /**
         * Uses the same key format as CapturedSlot. Decode uses it to detect duplicate entries.
         */
        private String key() {
            return type + "/" + (cosmetic ? "cosmetic" : "curio") + "[" + index + "]";
        }
    }

    /**
     * A resolved restore target holding the slot's contents and render flag from before the
     * restore, used by commit verification and by rollback.
     */
    private record RestoreSlot(StoredSlot stored,
            ICurioStacksHandler handler,
            IDynamicStackHandler inventory,
            ItemStack previous,
            boolean previousRender) {}
}
