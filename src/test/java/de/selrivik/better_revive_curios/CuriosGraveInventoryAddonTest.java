/*
 * Tests the Curios grave addon through the revive API alone. At death, capture yields an NBT
 * payload and fallback stacks, and commit empties the captured slots. At revival, restore writes
 * stacks and render flags back, and rollback undoes either step. Bad payloads or unfit slots are
 * refused without change. Helpers build a Curios map per test and attach it to a fresh player.
 * They also print the map as one string, which the tests compare before and after each call.
 */
package de.selrivik.better_revive_curios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveInventoryAddon;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.CurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

// Every test goes through the addon that the mod registers with the revive mod when the loader constructs it.
final class CuriosGraveInventoryAddonTest {
    /**
     * Built once in static initialisation, so every test shares this one addon instance.
     */
    private static final GraveInventoryAddon ADDON = startMod();
    private static final ItemStack COMPASS = new ItemStack("better_revive:grave_compass", 1);
    /**
     * Written in the form state() prints: per type, the regular stacks, then the cosmetic stacks,
     * then the render flags, in that order.
     */
    private static final String FILLED = "necklace[1 minecraft:emerald][empty][true] "
            + "ring[empty, 3 minecraft:gold_ingot][1 minecraft:diamond, empty][true, false]";
    /**
     * All slots empty and all render flags true, as freshly made handlers start; tests patch the
     * ring flags to [true, false] where a hidden flag survives.
     */
    private static final String EMPTY = "necklace[empty][empty][true] ring[empty, empty][empty, empty][true, true]";

    /**
     * The revive registry is a static list that keeps earlier registrations, so the mod's addon is
     * the one just added at the end; an empty list would make get(-1) throw and fail class
     * initialisation.
     */
    private static GraveInventoryAddon startMod() {
        new BetterReviveCurios();
        var addons = BetterReviveApi.graveInventoryAddons();
        return addons.get(addons.size() - 1);
    }

    // A necklace slot and two ring slots, the second ring slot hidden; FILLED describes it.
    private static Map<String, ICurioStacksHandler> filled() {
        var curios = shape(1, 2);
        curios.get("necklace").getStacks().setStackInSlot(0, new ItemStack("minecraft:emerald", 1));
        curios.get("ring").getStacks().setStackInSlot(1, new ItemStack("minecraft:gold_ingot", 3));
        curios.get("ring").getCosmeticStacks().setStackInSlot(0, new ItemStack("minecraft:diamond", 1));
        curios.get("ring").getRenders().set(1, false);
        return curios;
    }

    // Empty slots; a type with no slots is left out.
    private static Map<String, ICurioStacksHandler> shape(int necklaces, int rings) {
        var curios = new TreeMap<String, ICurioStacksHandler>();
        if (necklaces > 0) curios.put("necklace", new CurioStacksHandler(necklaces));
        if (rings > 0) curios.put("ring", new CurioStacksHandler(rings));
        return curios;
    }

    /**
     * The lambda implements the Curios inventory and returns the caller's own map, so whatever the
     * addon writes shows up in the map the test inspects.
     */
    private static ServerPlayer player(Map<String, ICurioStacksHandler> curios) {
        var player = new ServerPlayer();
        CuriosApi.setCuriosInventory(player, () -> curios);
        return player;
    }

    /**
     * The TreeMap puts necklace before ring, and trim drops the space after the last type.
     */
    private static String state(Map<String, ICurioStacksHandler> curios) {
        var text = new StringBuilder();
        curios.forEach((type, handler) -> text.append(type).append(handler.getStacks())
                .append(handler.getCosmeticStacks()).append(handler.getRenders()).append(' '));
        return text.toString().trim();
    }

    /**
     * Builds a new filled inventory and never commits, so every call gives a separate tag that a
     * test may change without touching another.
     */
    private static CompoundTag payload() {
        return ADDON.beginCapture(player(filled())).snapshot().data();
    }

    @Test
    void startRegistersTheAddon() {
        assertEquals("better_revive_curios:inventory", ADDON.id().toString());
    }

    @Test
    void captureSnapshotsSlotsInOrderAndCommitEmptiesThem() {
        var curios = filled();
        var capture = ADDON.beginCapture(player(curios));
        // Count is 3 because only non-empty slots are written, and each type lists its regular
        // slots before its cosmetic ones.
        assertEquals("{Format:1, Count:3, Slots:["
                + "{Type:\"necklace\", Cosmetic:0b, Index:0, Render:1b, Stack:{id:\"minecraft:emerald\", count:1, components:{}}}, "
                + "{Type:\"ring\", Cosmetic:0b, Index:1, Render:0b, Stack:{id:\"minecraft:gold_ingot\", count:3, components:{}}}, "
                + "{Type:\"ring\", Cosmetic:1b, Index:0, Render:1b, Stack:{id:\"minecraft:diamond\", count:1, components:{}}}]}",
                capture.snapshot().data().toString());
        assertEquals("[1 minecraft:emerald, 3 minecraft:gold_ingot, 1 minecraft:diamond]",
                capture.snapshot().fallbackStacks().toString());
        capture.commit();
        // Commit empties the stacks but leaves the render flags, so the ring's hidden second slot
        // stays false.
        assertEquals(EMPTY.replace("[true, true]", "[true, false]"), state(curios));
    }

    @Test
    void restorePutsStacksAndRenderFlagsBack() throws Exception {
        var curios = shape(1, 2);
        ADDON.restore(player(curios), payload());
        assertEquals(FILLED, state(curios));
    }

    @Test
    void removeEmptiesMatchingRegularAndCosmeticSlots() {
        var curios = filled();
        // The empty slots would pass this predicate too, yet only the gold ingots and the diamond
        // are counted, so only non-empty slots take part.
        int removed = ADDON.removeMatchingItems(player(curios), stack -> !stack.getItem().equals("minecraft:emerald"));
        assertEquals(2, removed);
        assertEquals(EMPTY.replace("necklace[empty]", "necklace[1 minecraft:emerald]")
                .replace("[true, true]", "[true, false]"), state(curios));
        // A player with no Curios inventory gives 0 rather than failing.
        assertEquals(0, ADDON.removeMatchingItems(new ServerPlayer(), stack -> true));
    }

    @Test
    void captureRules() {
        var curios = filled();
        curios.get("ring").getStacks().setStackInSlot(0, COMPASS);
        var capture = ADDON.beginCapture(player(curios));
        // The compass in ring slot 0 is left out, so Count stays 3.
        assertEquals(3, capture.snapshot().data().getIntOr("Count", -1));
        capture.commit();
        assertEquals(COMPASS, curios.get("ring").getStacks().getStackInSlot(0));
        // Rollback after commit returns the three captured stacks, leaving the compass where it
        // was.
        capture.rollback();
        assertEquals(FILLED.replace("ring[empty", "ring[1 better_revive:grave_compass"), state(curios));

        var none = ADDON.beginCapture(new ServerPlayer()).snapshot();
        assertTrue(none.data().isEmpty() && none.fallbackStacks().isEmpty());

        // 65 filled ring slots make capture throw.
        var crowded = shape(0, 65);
        for (int index = 0; index < 65; index++) {
            crowded.get("ring").getStacks().setStackInSlot(index, new ItemStack("minecraft:gold_ingot", 1));
        }
        assertThrows(IllegalStateException.class, () -> ADDON.beginCapture(player(crowded)));

        var changed = filled();
        var changedCapture = ADDON.beginCapture(player(changed));
        // A slot changed between beginCapture and commit makes commit throw, and the assertion
        // below shows that nothing was emptied.
        changed.get("ring").getStacks().setStackInSlot(1, new ItemStack("minecraft:gold_ingot", 2));
        assertThrows(IllegalStateException.class, changedCapture::commit);
        assertEquals(FILLED.replace("3 minecraft", "2 minecraft"), state(changed));
    }

    @Test
    void restoreRefusesBadPayloads() {
        // Each payload breaks one rule: an unknown Format, a Count that disagrees with the three
        // slots, or a repeated slot whose Count is raised to 4 so that only the repeat is wrong.
        var wrongFormat = payload();
        wrongFormat.putInt("Format", 2);
        var wrongCount = payload();
        wrongCount.putInt("Count", 2);
        var duplicate = payload();
        // The key holds a ListTag, so getListOrEmpty returns the payload's own list and add
        // changes the payload.
        duplicate.getListOrEmpty("Slots").add(duplicate.getListOrEmpty("Slots").getCompoundOrEmpty(0));
        duplicate.putInt("Count", 4);
        for (var bad : List.of(wrongFormat, wrongCount, duplicate)) {
            assertThrows(IllegalArgumentException.class, () -> ADDON.beginRestore(player(shape(1, 2)), bad));
        }
    }

    @Test
    void restoreRefusesUnfitSlotsBeforeWritingAny() {
        var occupied = shape(1, 2);
        occupied.get("ring").getCosmeticStacks().setStackInSlot(0, new ItemStack("minecraft:stick", 1));
        var rejecting = shape(1, 0);
        rejecting.put("ring", new CurioStacksHandler(2, stack -> !stack.getItem().equals("minecraft:diamond")));
        // The ring slots come after the necklace in the payload, so the necklace would be written first.
        for (var curios : List.of(shape(1, 0), shape(1, 1), occupied, rejecting)) {
            var before = state(curios);
            var player = player(curios);
            assertThrows(IllegalStateException.class, () -> ADDON.restore(player, payload()));
            assertEquals(before, state(curios));
        }
    }

    @Test
    void restoreDropsCompassesAndClearsThem() throws Exception {
        var encoded = payload();
        var compass = ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, COMPASS).getOrThrow();
        // Slot entry 2 is the ring cosmetic slot 0, so a compass replaces the diamond in the
        // payload.
        encoded.getListOrEmpty("Slots").getCompoundOrEmpty(2).put("Stack", compass);
        var curios = shape(1, 2);
        curios.get("ring").getStacks().setStackInSlot(0, COMPASS);
        ADDON.restore(player(curios), encoded);
        // The compass already in ring slot 0 is cleared, and the compass from the payload is not
        // written, so both ring slot 0 entries end empty.
        assertEquals(FILLED.replace("[1 minecraft:diamond, empty]", "[empty, empty]"), state(curios));
    }

    @Test
    void restoreRollbackEmptiesSlotsAndPutsOldRenderFlagsBack() {
        var curios = shape(1, 2);
        var restore = ADDON.beginRestore(player(curios), payload());
        restore.commit();
        assertEquals(FILLED, state(curios));
        restore.rollback();
        // EMPTY has both ring flags true, so rollback also restored the render flag that commit
        // had set to false.
        assertEquals(EMPTY, state(curios));
    }
}
