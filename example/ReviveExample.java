// Plays the hosts for one run: NeoForge constructs the mod, then the revive mod captures a dead
// player's Curios slots, clears the grave compass and restores the slots at revival.
// Run: mvn -B -q compile exec:java -Dexec.args="ring/curio[1]=minecraft:gold_ingot*3 ..."

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive_curios.BetterReviveCurios;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.CurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class ReviveExample {
    // Slots are written as the addon writes its slot keys, with an item id and an optional count.
    private static final Pattern SLOT = Pattern.compile("([a-z0-9_.-]+)/(curio|cosmetic)\\[(\\d+)]=([a-z0-9_.-]+:[a-z0-9_./-]+)(?:\\*(\\d+))?");

    private record Slot(String type, boolean cosmetic, int index, ItemStack stack) {}

    public static void main(String[] args) throws Exception {
        var slots = new ArrayList<Slot>();
        for (var arg : args) {
            var match = SLOT.matcher(arg);
            if (!match.matches()) {
                System.err.println("usage: TYPE/curio[INDEX]=ITEM[*COUNT] or TYPE/cosmetic[INDEX]=ITEM[*COUNT] ...; not " + arg);
                System.exit(2);
            }
            int count = match.group(5) == null ? 1 : Integer.parseInt(match.group(5));
            slots.add(new Slot(match.group(1), match.group(2).equals("cosmetic"), Integer.parseInt(match.group(3)),
                    new ItemStack(match.group(4), count)));
        }

        new BetterReviveCurios();

        // Each type gets as many slots as its highest index needs.
        var sizes = new TreeMap<String, Integer>();
        slots.forEach(slot -> sizes.merge(slot.type(), slot.index() + 1, Math::max));
        var curios = new TreeMap<String, ICurioStacksHandler>();
        sizes.forEach((type, size) -> curios.put(type, new CurioStacksHandler(size)));
        for (var slot : slots) {
            var handler = curios.get(slot.type());
            (slot.cosmetic() ? handler.getCosmeticStacks() : handler.getStacks()).setStackInSlot(slot.index(), slot.stack());
        }
        var player = new ServerPlayer();
        CuriosApi.setCuriosInventory(player, () -> curios);

        for (var addon : BetterReviveApi.graveInventoryAddons()) {
            System.out.println("addon " + addon.id());
            var capture = addon.beginCapture(player);
            System.out.println("payload " + capture.snapshot().data());
            System.out.println("fallback stacks " + capture.snapshot().fallbackStacks());
            capture.commit();
            printCurios("after death", curios);
            System.out.println("compass slots emptied " + addon.removeMatchingItems(player, BetterReviveApi::isGraveCompass));
            addon.restore(player, capture.snapshot().data());
            printCurios("after revival", curios);
        }
    }

    private static void printCurios(String when, Map<String, ICurioStacksHandler> curios) {
        System.out.println(when + ":");
        curios.forEach((type, handler) -> System.out.println("  " + type + " curio " + handler.getStacks()
                + " cosmetic " + handler.getCosmeticStacks() + " render " + handler.getRenders()));
    }
}
