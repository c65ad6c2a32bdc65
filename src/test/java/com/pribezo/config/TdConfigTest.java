package com.pribezo.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TdConfigTest {
    @Test
    void lockdownHoldsOnlyOnTheClientWhileOnARemoteServer(@TempDir Path configDir) throws Exception {
        Files.writeString(configDir.resolve("pribezo-client.toml"), "[railA]\nenabled = false\ndebugLogging = true\n");
        new ModConfig(ModConfig.Type.CLIENT, TdConfig.SPEC, "pribezo").load(configDir);
        Minecraft mc = new Minecraft();
        FMLEnvironment.dist = Dist.CLIENT;

        assertFalse(TdConfig.enabled(), "at the menu");
        mc.f_91073_ = new ClientLevel(new DimensionType(true, false));
        mc.integratedServer = new MinecraftServer(List.of());
        assertFalse(TdConfig.enabled(), "on the integrated server");

        mc.integratedServer = null;
        mc.currentServer = new ServerData();
        assertTrue(TdConfig.enabled(), "on a remote server");
        assertTrue(TdConfig.debugLogging(), "debug logging is never locked");

        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        assertFalse(TdConfig.enabled(), "off the client");
    }
}
