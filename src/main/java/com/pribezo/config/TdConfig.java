package com.pribezo.config;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Client config for True Darkness Compat.
 *
 * <p>Sections:
 * <ul>
 *   <li>{@code railA.*}     — universal darknessFactor settings.
 *   <li>{@code railB.*}     — per-pack call-site injection.
 *   <li>{@code heldLight.*} — held-item light standardization.
 *   <li>{@code caves.*}     — cave / no-skylight darkness multiplier.
 * </ul>
 *
 * <p>While connected to a remote server, every tunable except debug logging is
 * forced to its locked production value.
 */
public final class TdConfig {

  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Production values returned while the remote-server lockdown is engaged. They equal the
   * defaults given to the matching define calls, so a locked session behaves like an untouched
   * config file. Change both together.
   */
  private static final boolean  LOCKED_ENABLED          = true;
  private static final float    LOCKED_INTENSITY        = 1.0f;
  private static final boolean  LOCKED_RAIL_B_PATCHING  = true;
  private static final boolean  LOCKED_HELD_STANDARDIZE = true;
  private static final float    LOCKED_HELD_FLOOR       = 4.0f;
  private static final float    LOCKED_HELD_CEILING     = 14.0f;
  private static final float    LOCKED_HELD_GAMMA       = 0.5f;
  private static final float    LOCKED_CAVE_DIM         = 0.0f;
  /**
   * Set on the first locked query and cleared once the lockdown lifts, so the info line is logged
   * once per remote connection rather than on every getter call.
   */
  private static volatile boolean lockdownLogged = false;

  public static final ForgeConfigSpec SPEC;
  public static final ForgeConfigSpec.BooleanValue ENABLED;
  public static final ForgeConfigSpec.DoubleValue INTENSITY;
  public static final ForgeConfigSpec.BooleanValue DEBUG_LOGGING;
  public static final ForgeConfigSpec.BooleanValue RAIL_B_PATCHING;
  public static final ForgeConfigSpec.BooleanValue HELD_STANDARDIZE;
  public static final ForgeConfigSpec.DoubleValue HELD_FLOOR;
  public static final ForgeConfigSpec.DoubleValue HELD_CEILING;
  public static final ForgeConfigSpec.DoubleValue HELD_GAMMA;
  public static final ForgeConfigSpec.DoubleValue CAVE_DIM;

  static {
    // Each push must be matched by a pop. The section names prefix the keys, for example
    // railA.enabled.
    ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

    b.comment("True Darkness Compat — Rail A (universal darknessFactor) settings.").push("railA");
    ENABLED = b.comment("Master switch. When false, no TD darkening is fed to shader packs.")
        .define("enabled", true);
    INTENSITY = b.comment("Multiplier applied to TD's coarse darkening before it is sent to",
            "the shader pack via the darknessFactor uniform. 1.0 = stock,",
            "values above 1.0 push BSL/Complementary's vignette harder.")
        .defineInRange("intensity", 1.0D, 0.0D, 2.0D);
    DEBUG_LOGGING = b.comment("When true, prints sky/darkness factor values once per shader load.")
        .define("debugLogging", false);
    b.pop();

    b.comment("Rail B (per-pack call-site injection) settings.").push("railB");
    RAIL_B_PATCHING = b.comment("When true, rewrites known shader pack lighting math at preprocess",
            "time so TD's curve replaces the pack's outdoor ambient floor.",
            "Currently supports BSL v8.x. Disable to fall back to prelude only.")
        .define("patching", true);
    b.pop();

    b.comment("Held-item light standardization (Rail B).").push("heldLight");
    HELD_STANDARDIZE = b.comment("When true, normalizes the held-item light value before the pack's",
            "falloff math so dim modded items reach a useful navigation range",
            "and bright modded items are capped near a vanilla torch/lantern.",
            "When false, td_normHeld() degenerates to identity.")
        .define("standardize", true);
    HELD_FLOOR = b.comment("Minimum normalized emission for any non-zero held light source.",
            "A modded item that emits 1 is lifted to this value before falloff.",
            "4.0 ≈ a sea-pickle-tier glow; raise for stronger floor.")
        .defineInRange("floor", 4.0D, 0.0D, 15.0D);
    HELD_CEILING = b.comment("Maximum normalized emission. A modded item that emits 15 is",
            "clamped to this value so it cannot reach further than a torch.",
            "14.0 matches vanilla torch emission.")
        .defineInRange("ceiling", 14.0D, 0.0D, 15.0D);
    // The lower bound of 0.01 keeps the exponent used in td_normHeld positive.
    HELD_GAMMA = b.comment("Curve shape between floor and ceiling. 1.0 = linear remap,",
            "0.5 = sqrt (compresses high end so torch ≈ lantern ≈ glowstone),",
            "values approaching 0 flatten everything to the ceiling.")
        .defineInRange("gamma", 0.5D, 0.01D, 2.0D);
    b.pop();

    b.comment("Cave / no-skylight darkness multiplier (Rail B).").push("caves");
    CAVE_DIM = b.comment("Multiplier applied to the cave-only ambient floor on supported",
            "shader packs (currently Sildur's). 1.0 = pack stock, 0.5 = caves",
            "are half as bright, 0.0 = caves rely entirely on torches/emissives.",
            "Inert when the TD master switch is off.")
        .defineInRange("dim", 0.0D, 0.0D, 1.0D);
    b.pop();

    // Built last, after every value field has been assigned from the same builder.
    SPEC = b.build();
  }

  private TdConfig() {}

  /** Logs the current values when this mod's config is loaded or reloaded. */
  public static void onConfigEvent(ModConfigEvent event) {
    // Config events for other specs are ignored.
    if (event.getConfig().getSpec() != SPEC) return;
    // Reads the raw values, not the lockdown getters, so the log shows the file's contents even
    // while locked.
    LOGGER.info("[TDCompat] config {} (enabled={}, intensity={}, debugLogging={}, railBPatching={})",
        event instanceof ModConfigEvent.Reloading ? "reloaded" : "loaded",
        safeBool(ENABLED, true), safeDouble(INTENSITY, 1.0D), safeBool(DEBUG_LOGGING, false),
        safeBool(RAIL_B_PATCHING, true));
  }

  public static boolean enabled() {
    // The lockdown is checked on every call, so connecting or disconnecting takes effect without a
    // reload.
    if (lockdownEngaged()) return LOCKED_ENABLED;
    return safeBool(ENABLED, true);
  }
  public static float intensity() {
    if (lockdownEngaged()) return LOCKED_INTENSITY;
    // The spec stores a double, and the uniforms take float.
    return (float) safeDouble(INTENSITY, 1.0D);
  }
  /** Not affected by the remote-server lockdown. */
  public static boolean debugLogging() {
    return safeBool(DEBUG_LOGGING, false);
  }
  public static boolean railBPatching() {
    if (lockdownEngaged()) return LOCKED_RAIL_B_PATCHING;
    return safeBool(RAIL_B_PATCHING, true);
  }

  // --- Held-item standardization ---
  public static boolean heldStandardize() {
    if (lockdownEngaged()) return LOCKED_HELD_STANDARDIZE;
    return safeBool(HELD_STANDARDIZE, true);
  }
  public static float heldFloor() {
    if (lockdownEngaged()) return LOCKED_HELD_FLOOR;
    return (float) safeDouble(HELD_FLOOR, 4.0D);
  }
  public static float heldCeiling() {
    if (lockdownEngaged()) return LOCKED_HELD_CEILING;
    return (float) safeDouble(HELD_CEILING, 14.0D);
  }
  public static float heldGamma() {
    if (lockdownEngaged()) return LOCKED_HELD_GAMMA;
    return (float) safeDouble(HELD_GAMMA, 0.5D);
  }
  public static float caveDim() {
    if (lockdownEngaged()) return LOCKED_CAVE_DIM;
    return (float) safeDouble(CAVE_DIM, 0.0D);
  }

  /**
   * Server-sync lockdown: when the client is connected to a remote server, every
   * tunable is forced to its production value regardless of the local config file.
   * Singleplayer and integrated-server worlds keep normal config access.
   *
   * <p>The {@link Minecraft} reference is resolved through {@link ClientProbe} so this
   * class still loads on dedicated servers; the dist check returns before the inner
   * class is touched.
   */
  private static boolean lockdownEngaged() {
    // This returns before ClientProbe is referenced, so the Minecraft class is never resolved off
    // the client.
    if (FMLEnvironment.dist != Dist.CLIENT) return false;
    boolean engaged;
    // Any failure, including a linkage error, is caught and treated as locked.
    try {
      engaged = ClientProbe.isRemoteMultiplayer();
    } catch (Throwable t) {
      engaged = true;  // fail-closed: any probe failure -> lock.
    }
    // Logs only on a transition into the locked state.
    if (engaged && !lockdownLogged) {
      lockdownLogged = true;
      LOGGER.info("[TDCompat] connected to remote server: client config locked to production values");
    } else if (!engaged && lockdownLogged) {
      lockdownLogged = false;
    }
    return engaged;
  }

  /** Loaded only after {@link #lockdownEngaged()} has confirmed a client dist. */
  private static final class ClientProbe {
    static boolean isRemoteMultiplayer() {
      Minecraft mc = Minecraft.m_91087_();
      // A null client instance counts as not remote, so the lockdown stays off.
      if (mc == null) return false;
      // An integrated server (singleplayer or open-to-LAN) is not remote.
      if (mc.m_91091_()) return false;
      // Connected when a server connection or a level exists; otherwise at the menu.
      return mc.m_91089_() != null || mc.f_91073_ != null;
    }
  }

  // Defensive accessors so callers never throw on a half-loaded spec.
  private static boolean safeBool(ForgeConfigSpec.BooleanValue v, boolean fallback) {
    // Falls back when get() throws, for example before the spec is loaded. The fallbacks mirror
    // the define defaults.
    try { return v.get(); } catch (Throwable t) { return fallback; }
  }
  private static double safeDouble(ForgeConfigSpec.DoubleValue v, double fallback) {
    try { return v.get(); } catch (Throwable t) { return fallback; }
  }
}
