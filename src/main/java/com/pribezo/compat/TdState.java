package com.pribezo.compat;

import com.mojang.logging.LogUtils;
import com.pribezo.config.TdConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Client-side state probes for the True Darkness compat layer.
 *
 * The main value is `darknessFactor()`, a 0..1 scalar: 0 when the mod is disabled,
 * True Darkness is absent or no level is loaded; otherwise derived from the
 * time of day and moon brightness, scaled by the configured intensity.
 */
public final class TdState {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DARKNESS_MOD_ID = "darkness";

    /**
     * Null means not yet checked. The first answer is kept for the session, including false after
     * a failure.
     */
    private static Boolean tdPresentCache;
    /** Throttle debug logging — one line per ~5s at most, never spam the log. */
    private static long lastDebugLogMs = 0L;
    private static final long DEBUG_LOG_INTERVAL_MS = 5_000L;

    private TdState() {}

    // ==================================================================
    //   TD-presence gate
    // ==================================================================

    public static boolean isTdPresent() {
        Boolean cached = tdPresentCache;
        if (cached != null) return cached;
        boolean present;
        try {
            // Any throw from the mod list counts as absent rather than breaking the caller.
            present = ModList.get() != null
                    && ModList.get().isLoaded(DARKNESS_MOD_ID);
        } catch (Throwable t) {
            present = false;
        }
        tdPresentCache = present;
        return present;
    }

    // ==================================================================
    //   Active gate
    // ==================================================================

    public static boolean isActive() {
        if (!TdConfig.enabled()) return false;
        if (!isTdPresent()) return false;
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91073_ != null;
    }

    // ==================================================================
    //   Game-state probes
    // ==================================================================

    public static float skyFactor() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return 0f;
        ClientLevel level = mc.f_91073_;
        if (level == null) return 0f;
        DimensionType dim = level.m_6042_();
        // Dimensions failing either flag test get no night darkening at all.
        if (!dim.f_223549_() || dim.f_63856_()) return 0f;
        // Double modulo keeps t in 0..23999 even for negative time, e.g. -1000 gives 23000.
        long t = ((level.m_46468_() % 24000L) + 24000L) % 24000L;
        // Ramp up over dusk, full night, ramp down before dawn
        float nightRamp;
        // Example: t 12750 gives 0.5 on the dusk ramp; t 23250 gives 0.5 on the dawn ramp.
        if (t < 12000L) nightRamp = 0f;
        else if (t < 13500L) nightRamp = (t - 12000L) / 1500f;
        else if (t < 22500L) nightRamp = 1f;
        else nightRamp = (24000L - t) / 1500f;
        float moon = clamp01(level.m_46940_());
        // Moon 1 leaves 0.4 of the night value; moon 0 leaves all of it.
        float moonAtten = 1f - (moon * 0.6f); // brighter moon lightens the night
        return clamp01(nightRamp * moonAtten);
    }

    /** Same value as skyFactor(). */
    public static float ambient() { return skyFactor(); }

    public static float gamma() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return 1f;
        try {
            // Any failure falls back to gamma 1.
            return mc.f_91066_.m_231927_().m_231551_().floatValue();
        } catch (Throwable t) { return 1f; }
    }

    /** Held-light normalize floor iff standardize; else 0 (raw pass-through). */
    public static float heldFloor() {
        // Floor 0, ceiling 15 and gamma 1 make floor + (ceil - floor) * (v / 15) equal v, matching
        // raw pass-through.
        return TdConfig.heldStandardize() ? TdConfig.heldFloor() : 0f;
    }

    /** Configured ceiling under standardize; else 15. */
    public static float heldCeiling() {
        return TdConfig.heldStandardize() ? TdConfig.heldCeiling() : 15f;
    }

    public static float heldGamma() {
        return TdConfig.heldStandardize() ? TdConfig.heldGamma() : 1f;
    }

    /** Cave dim multiplier from config; 1 when disabled. */
    public static float caveMul() { return !TdConfig.enabled() ? 1f : clamp01(TdConfig.caveDim()); }

    public static float nightVisionStrength() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return 0f;
        LocalPlayer player = mc.f_91074_;
        if (player == null) return 0f;
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19611_);
        if (effect == null) return 0f;
        int duration = effect.m_19557_();
        // Above 200 ticks the strength is full; below that it swings between 0.4 and 1.0.
        if (duration > 200) return 1f;
        float partial = mc.m_91296_();
        // The sine argument advances by 0.2 pi per tick, so one swing takes 10 ticks; partial tick
        // smooths it between ticks.
        return clamp01(0.7f + (float) Math.sin((duration - partial) * Math.PI * 0.2) * 0.3f);
    }

    // ==================================================================
    //   Master uniform: darknessFactor
    // ==================================================================

    /**
     * 0..1 scalar fed into the `darknessFactor` shader uniform.
     *
     * 0 when !isActive(); otherwise skyFactor() * 0.85 * intensity,
     * capped at 0.85 * intensity (clamped to 0..1).
     */
    public static float darknessFactor() {
        if (!isActive()) {
            // The inactive path also logs, so the throttle covers both outcomes.
            maybeLogDebug(0f, 0f);
            return 0f;
        }
        float intensity = TdConfig.intensity();
        // Since sky is at most 1, the cap only bites when intensity exceeds about 1.18, keeping
        // the result at most 1.
        float cap = clamp01(0.85f * intensity);
        float sky = skyFactor();
        // Example: intensity 2, sky 1 gives 1.7 before the cap and 1 after it.
        float result = Math.min(cap, sky * 0.85f * intensity);
        maybeLogDebug(sky, result);
        return result;
    }

    /**
     * Logs the current state at most once per DEBUG_LOG_INTERVAL_MS while debug
     * logging is enabled.
     */
    private static void maybeLogDebug(float sky, float dark) {
        if (!TdConfig.debugLogging()) return;
        long now = System.currentTimeMillis();
        // lastDebugLogMs starts at 0, so the first call always logs.
        if (now - lastDebugLogMs < DEBUG_LOG_INTERVAL_MS) return;
        lastDebugLogMs = now;
        LOGGER.info("[TDCompat] tick: enabled={} intensity={} sky={} dark={}",
                TdConfig.enabled(), TdConfig.intensity(),
                sky, dark);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
