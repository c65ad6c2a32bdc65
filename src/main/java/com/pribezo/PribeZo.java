/*
 * Mod entry point: on construction it logs a load message, registers TdConfig's spec as a
 * client-side config and subscribes TdConfig's handler to config events on the mod event bus.
 */
package com.pribezo;

import com.mojang.logging.LogUtils;
import com.pribezo.config.TdConfig;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(PribeZo.MODID)
public class PribeZo {
    public static final String MODID = "pribezo";
    private static final Logger LOGGER = LogUtils.getLogger();

    public PribeZo() {
        LOGGER.info("True Darkness Compat: investigation harness loaded");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, TdConfig.SPEC);
        // Config events are posted on the mod event bus, not the Forge bus, so the handler must be
        // added here.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(TdConfig::onConfigEvent);
    }
}
