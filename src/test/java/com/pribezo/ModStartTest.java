package com.pribezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    Path game;

    @Test
    void firstStartLoadsTheModAndWritesTheConfigFileWithDefaultsAndComments() throws Exception {
        String out = Session.run(game, "--mod darkness");

        assertTrue(out.contains("True Darkness Compat: investigation harness loaded"), out);
        assertTrue(out.contains("[TDCompat] config loaded (enabled=true, intensity=1.0, debugLogging=false,"
                + " railBPatching=true)"), out);
        String toml = Files.readString(game.resolve("config/pribezo-client.toml"));
        for (String line : new String[] {"[railA]", "enabled = true", "intensity = 1.0", "debugLogging = false",
                "[railB]", "patching = true", "[heldLight]", "standardize = true", "floor = 4.0", "ceiling = 14.0",
                "gamma = 0.5", "[caves]", "dim = 0.0", "#Master switch."}) {
            assertTrue(toml.contains(line), line + " missing from\n" + toml);
        }
    }

    @Test
    void reloadTakesTheIntensityEditedWhileTheGameRuns() throws Exception {
        Session session = Session.start(game, "--mod darkness").type("/tdc newmoon", "/tdc d");
        assertTrue(session.readUntil("darknessFactor=").contains("darknessFactor=0.850"));
        Path file = game.resolve("config/pribezo-client.toml");
        Files.writeString(file, Files.readString(file).replace("intensity = 1.0", "intensity = 0.5"));

        String out = session.type("reload", "/tdc d").finish();

        assertTrue(out.contains("config reloaded (enabled=true, intensity=0.5,"), out);
        assertTrue(out.contains("darknessFactor=0.425"), out);
    }

    @Test
    void aRemoteServerLocksTheClientConfigToProductionValues() throws Exception {
        Session.config(game, "[heldLight]\nstandardize = false\nfloor = 0.0\n");

        String out = Session.run(game, "--mod darkness", "frame", "connect", "frame");

        String afterConnect = out.substring(out.indexOf("joined remote server"));
        assertTrue(out.substring(0, out.indexOf("joined remote server")).contains("td_heldFloor=0.0"), out);
        assertTrue(afterConnect.contains("td_heldFloor=4.0"), out);
        assertTrue(afterConnect.contains("connected to remote server: client config locked to production values"), out);
    }

    @Test
    void debugLoggingLogsTheTickLineAtMostOncePerFiveSeconds() throws Exception {
        Session.config(game, "[railA]\ndebugLogging = true\n");

        String out = Session.run(game, "--mod darkness", "/tdc newmoon", "frame", "frame");

        assertEquals(1, out.split("\\[TDCompat] tick: enabled=true intensity=1.0 sky=1.0 dark=0.85", -1).length - 1, out);
    }
}
