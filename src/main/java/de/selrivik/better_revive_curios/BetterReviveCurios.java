/*
 * Mod entry point: constructing the mod class registers the Curios grave inventory addon with the
 * Better Revive API, then logs that the bridge was registered.
 */
package de.selrivik.better_revive_curios;

import com.mojang.logging.LogUtils;

import de.selrivik.better_revive.api.BetterReviveApi;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(BetterReviveCurios.MOD_ID)
public final class BetterReviveCurios {
    public static final String MOD_ID = "better_revive_curios";
    public static final Logger LOGGER = LogUtils.getLogger();

    public BetterReviveCurios() {
        BetterReviveApi.registerGraveInventoryAddon(new CuriosGraveInventoryAddon());
        LOGGER.info("Registered Curios grave inventory bridge for Better Revive API {}", "1.0");
    }
}
