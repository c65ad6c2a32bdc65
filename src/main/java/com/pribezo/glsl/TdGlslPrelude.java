package com.pribezo.glsl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GLSL preprocessor that injects a self-contained prelude into shader sources.
 *
 * <p>The prelude declares the {@code td_} uniforms written from the Java side and a set
 * of helper functions ({@code td_apply}, {@code td_outdoorMul}, {@code td_caveMul},
 * {@code td_normHeld}, {@code td_eyeAdaptMix} and the held-light falloff helpers) that
 * pack-specific call-sites can use. The {@code td_} prefix keeps it collision-free.
 */
public final class TdGlslPrelude {

  private TdGlslPrelude() { }

  /**
   * Injected after the {@code #version}/{@code #extension} lines of every loaded shader.
   * Collision-proof (td_ prefix) and has no effect until the helpers are called.
   */
  private static final String PRELUDE = ""
      + "\n// === injected by pribezo ===\n"
      + "uniform bool  td_enabled;\n"
      + "uniform float td_skyFactor;\n"
      + "uniform float td_ambient;\n"
      + "uniform float td_gamma;\n"
      + "uniform float td_heldFloor;\n"
      + "uniform float td_heldCeil;\n"
      + "uniform float td_heldGamma;\n"
      + "uniform float td_caveDim;\n"
      // Night Vision strength: 0 off, 1 full. The darkening helpers below lerp their
      // result toward 1.0 by this amount.
      + "uniform float td_nightVision;\n"
      + "float td_nvStrength() {\n"
      + "    return clamp(td_nightVision, 0.0, 1.0);\n"
      + "}\n"
      // Per-pixel sky dim from the lightmap: sky light is dimmed by td_skyFactor while
      // block light is kept; Night Vision lifts the result toward full brightness.
      + "vec3 td_apply(vec3 color, vec2 lmcoord) {\n"
      + "    if (!td_enabled || td_skyFactor <= 0.0) return color;\n"
      + "    float sky   = clamp(lmcoord.y, 0.0, 1.0);\n"
      + "    float block = clamp(lmcoord.x, 0.0, 1.0);\n"
      + "    float skyDim   = 1.0 - td_skyFactor * (1.0 - sky);\n"
      + "    float blockKeep = max(block, skyDim);\n"
      + "    return color * mix(blockKeep, 1.0, td_nvStrength());\n"
      + "}\n"
      // Scalar outdoor multiplier for call-sites that need a factor rather than a color.
      + "float td_outdoorMul() {\n"
      + "    if (!td_enabled || td_skyFactor <= 0.0) return 1.0;\n"
      + "    float base = clamp(1.0 - td_skyFactor, 0.0, 1.0);\n"
      + "    return mix(base, 1.0, td_nvStrength());\n"
      + "}\n"
      // Cave-only ambient multiplier taken from td_caveDim; independent of td_skyFactor.
      + "float td_caveMul() {\n"
      + "    if (!td_enabled) return 1.0;\n"
      + "    float base = clamp(td_caveDim, 0.0, 1.0);\n"
      + "    return mix(base, 1.0, td_nvStrength());\n"
      + "}\n"
      // Held-source normalization: remaps a raw light value (0-15) onto
      // [td_heldFloor, td_heldCeil], with td_heldGamma shaping the curve.
      + "float td_normHeld(float v) {\n"
      + "    if (!td_enabled || v <= 0.0) return v;\n"
      + "    float t = clamp(v / 15.0, 0.0, 1.0);\n"
      + "    return mix(td_heldFloor, td_heldCeil, pow(t, td_heldGamma));\n"
      + "}\n"
      // Eye-adapt blend: dims by td_skyFactor in proportion to how outdoor the eye
      // brightness is (starting at 0.30, full at 0.70). Returns 1.0 when disabled.
      + "float td_eyeAdaptMix(float eyeBrightnessNorm) {\n"
      + "    if (!td_enabled || td_skyFactor <= 0.0) return 1.0;\n"
      + "    float outdoorness = clamp((eyeBrightnessNorm - 0.30) * 2.5, 0.0, 1.0);\n"
      + "    float base = 1.0 - td_skyFactor * outdoorness;\n"
      + "    return mix(base, 1.0, td_nvStrength());\n"
      + "}\n"
      // Held-light falloff: a distance-scaled base, raised to the 4th power for the
      // Cr variant and squared for the Bsl variant.
      + "float td_heldShape(float v, float d) {\n"
      + "    return max(v, 0.0) * 0.47 / (max(d, 0.0) + 6.0);\n"
      + "}\n"
      + "float td_heldFalloffCr(float v, float d) {\n"
      + "    float k = td_heldShape(v, d);\n"
      + "    return k * k * k * k;\n"
      + "}\n"
      + "float td_heldFalloffBsl(float v, float d) {\n"
      + "    float k = td_heldShape(v, d);\n"
      + "    return k * k;\n"
      + "}\n"
      + "// === end pribezo ===\n";

  /** All preprocessor directive lines we allow to lead the prelude. */
  private static final Pattern VERSION_LINE = Pattern.compile("(?m)^[ \\t]*#version[^\\r\\n]*");
  /**
   * With (?m), ^ matches at any line start. [^\r\n]* stops the match before the line terminator,
   * so end() falls ahead of the newline.
   */
  private static final Pattern EXTENSION_LINE = Pattern.compile("(?m)^[ \\t]*#extension[^\\r\\n]*");

  /**
   * Returns {@code source} with the TD prelude spliced in immediately after the leading
   * preprocessor block (the {@code #version} line plus every {@code #extension} that
   * directly follows it). If there is no {@code #version} line, or the prelude is already
   * present, the source is returned unchanged.
   */
  public static String inject(String source) {
    // Null and empty sources pass through unchanged.
    if (source == null || source.isEmpty()) return source;
    // Any source that already calls td_apply( is left as is, even without the marker, so injecting
    // twice cannot redeclare the uniforms.
    if (source.contains("td_apply(")) return source;                    // already injected
    if (source.contains("// === injected by pribezo ===")) return source;

    Matcher vm = VERSION_LINE.matcher(source);
    // Uses the first #version line found anywhere in the source, including an indented one.
    // Sources without #version get no prelude.
    if (!vm.find()) return source;                                     // not a root glsl file

    // Include any #extension lines that immediately follow #version — inserting between
    // them is a compile error. Only skip contiguous extension lines (no code in between).
    int insertAt = vm.end();
    Matcher em = EXTENSION_LINE.matcher(source);
    // find(int) resets the matcher and searches from insertAt, so each pass looks only past the
    // last accepted line.
    while (em.find(insertAt)) {
      // Stop if the gap between insertAt and this extension line is non-whitespace code.
      String gap = source.substring(insertAt, em.start());
      // Anything but whitespace between directives ends the scan, comments included. A later
      // #extension after code stays below the prelude.
      if (gap.trim().length() != 0) break;
      insertAt = em.end();
    }
    // For "#version 120\n#extension A : enable\nvoid main(){}", the prelude lands after "enable"
    // and before its newline, leaving a blank line before main.
    return source.substring(0, insertAt) + PRELUDE + source.substring(insertAt);
  }
}
