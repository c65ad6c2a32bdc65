package com.pribezo.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribezo.config.TdConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TdStateTest {
    /** Day 4 of the eight-day moon cycle: the new moon, which leaves the night unlit. */
    private static final long NEW_MOON_DAY = 4 * 24000L;

    private final Minecraft mc = new Minecraft();

    @BeforeEach
    void overworldWithTrueDarkness() {
        ModList.setLoaded(Set.of("pribezo", "darkness"));
        mc.f_91073_ = new ClientLevel(new DimensionType(true, false));
        mc.f_91074_ = new LocalPlayer();
    }

    @Test
    void skyFactorRampsUpOverDuskAndDownBeforeDawn() {
        assertEquals(0f, skyAt(NEW_MOON_DAY + 11999));
        assertEquals(0.5f, skyAt(NEW_MOON_DAY + 12750), 1e-6f);
        assertEquals(1f, skyAt(NEW_MOON_DAY + 13500));
        assertEquals(1f, skyAt(NEW_MOON_DAY + 22499));
        assertEquals(0.5f, skyAt(NEW_MOON_DAY + 23250), 1e-6f);
    }

    @Test
    void negativeDayTimesWrapIntoTheDay() {
        // -97000 is 1000 ticks before the end of a new-moon day, on the dawn ramp.
        assertEquals(2f / 3f, skyAt(-97000), 1e-6f);
    }

    @Test
    void dimensionsWithoutSkylightOrWithACeilingStayUndarkened() {
        for (DimensionType type : List.of(new DimensionType(false, false), new DimensionType(true, true))) {
            mc.f_91073_ = new ClientLevel(type);
            mc.f_91073_.setDayTime(NEW_MOON_DAY + 18000);
            assertEquals(0f, TdState.skyFactor(), type.toString());
        }
    }

    @Test
    void moonlightLightensTheNightAndIntensityIsCapped(@TempDir Path configDir) throws Exception {
        assertEquals(0.4f, skyAt(18000), 1e-6f);
        assertEquals(0.34f, TdState.darknessFactor(), 1e-6f);
        assertEquals(0.7f, skyAt(2 * 24000 + 18000), 1e-6f);

        Files.writeString(configDir.resolve("pribezo-client.toml"), "[railA]\nintensity = 2.0\n");
        new ModConfig(ModConfig.Type.CLIENT, TdConfig.SPEC, "pribezo").load(configDir);
        skyAt(NEW_MOON_DAY + 18000);
        assertEquals(1f, TdState.darknessFactor());
    }

    @Test
    void nightVisionIsFullAbove200TicksAndFlickersBelow() {
        assertEquals(0f, TdState.nightVisionStrength());
        assertEquals(1f, nightVision(201));
        assertEquals(0.7f, nightVision(200), 1e-6f);
        assertEquals(0.5237f, nightVision(199), 1e-4f);
        mc.partialTick = 0.5f;
        assertEquals(0.6073f, nightVision(200), 1e-4f);
    }

    private float skyAt(long dayTime) {
        mc.f_91073_.setDayTime(dayTime);
        return TdState.skyFactor();
    }

    private float nightVision(int ticks) {
        mc.f_91074_.addEffect(new MobEffectInstance(MobEffects.f_19611_, ticks));
        return TdState.nightVisionStrength();
    }
}
