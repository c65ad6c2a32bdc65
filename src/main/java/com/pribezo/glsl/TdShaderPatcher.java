/*
 * Rewrites GLSL shader source so that chosen lighting, sky, fog, weather, held-light and exposure
 * expressions are multiplied by, or routed through, td_ helper functions, and leaves all other
 * text as it was. patch is the only entry point. It tests one header regex per shader family in a
 * fixed order (BSL, Complementary, Photon, Sildur's) and runs that family's site patchers as a
 * chain, each taking the previous output. The first family that changes anything becomes the
 * active profile. Each site patcher finds one exact statement with a whitespace-tolerant regex,
 * splices in the original maths plus the extra factor and a td_patched marker, and returns its
 * input reference when nothing matched. Static volatile fields carry the profile and the
 * Complementary variant flags across calls, and logOnce reports each patched site once per key.
 */
package com.pribezo.glsl;

import com.mojang.logging.LogUtils;
import com.pribezo.config.TdConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Has only static state and static methods, and the private constructor prevents instances, so
 * every caller shares one active profile, one pair of variant flags and one log-once set.
 */
public final class TdShaderPatcher {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String PATCH_MARKER_PREFIX = "// td_patched:";

    /**
     * Identifies BSL sources. Group 1 captures the text from v8 up to the first line break, '*' or
     * '/'. That text is trimmed and used as the version in log messages and log-once keys, so each
     * distinct version string logs separately.
     */
    private static final Pattern BSL_HEADER = Pattern.compile(
            "BSL\\s+Shaders\\s+(v8[^\\r\\n*/]*)", Pattern.CASE_INSENSITIVE);

    /**
     * Matches the one statement that multiplies albedo by the clamped sum of the five lighting
     * terms. Whitespace around every token is optional, but the operand order and the 0.0 literal
     * must match exactly.
     */
    private static final Pattern BSL_RECOMBINE = Pattern.compile(
            "albedo\\s*\\*=\\s*max\\s*\\("
            + "\\s*sceneLighting\\s*\\+\\s*blockLighting\\s*\\+\\s*emissiveLighting\\s*"
            + "\\+\\s*nightVisionLighting\\s*\\+\\s*minLighting\\s*,\\s*vec3\\s*\\(\\s*0\\.0\\s*\\)\\s*\\)\\s*;");

    /**
     * Family header for Complementary sources. Either variant word matches, and case is ignored.
     */
    private static final Pattern COMPLEMENTARY_HEADER = Pattern.compile(
            "Complementary\\s+(Shaders|Base)\\s+by\\s+EminGT", Pattern.CASE_INSENSITIVE);

    /**
     * A Complementary source containing this line is classed as the Unbound variant, unless it is
     * already classed as Rethinking Voxels.
     */
    private static final Pattern CU_MARKER = Pattern.compile(
            "const\\s+float\\s+sunPathRotation\\s*=\\s*-\\s*40\\.0\\s*;");

    /**
     * A Complementary source containing this declaration is classed as Rethinking Voxels. patch
     * checks it before the Unbound marker, so it takes precedence.
     */
    private static final Pattern RV_MARKER = Pattern.compile(
            "const\\s+ivec3\\s+voxelVolumeSize\\s*=\\s*ivec3\\s*\\(");

    /**
     * Group 1 runs from the GetSkyColor signature to just before the first 'return sky;' after it.
     * Because [\s\S]*? is lazy, only that first return is rewritten and the function body before
     * it is written back verbatim. The [^)]* parameter list cannot contain a closing parenthesis.
     */
    private static final Pattern BSL_SKY_RETURN = Pattern.compile(
            "(vec3\\s+GetSkyColor\\s*\\([^)]*\\)\\s*\\{[\\s\\S]*?)return\\s+sky\\s*;");
    /**
     * Same shape as BSL_SKY_RETURN, but for GetFogColor returning fog.
     */
    private static final Pattern BSL_FOG_RETURN = Pattern.compile(
            "(vec3\\s+GetFogColor\\s*\\([^)]*\\)\\s*\\{[\\s\\S]*?)return\\s+fog\\s*;");
    /**
     * Matches the light-shaft addition to color.rgb. Only the first occurrence in the source is
     * patched.
     */
    private static final Pattern BSL_LIGHTSHAFTS_ADD = Pattern.compile(
            "color\\.rgb\\s*\\+=\\s*vl\\s*;");

    /**
     * Matches the whole weather albedo statement, so it can be rewritten with only its ambient
     * term scaled.
     */
    private static final Pattern BSL_WEATHER_RECOMBINE = Pattern.compile(
            "albedo\\.rgb\\s*\\*=\\s*\\(\\s*ambientCol\\s*\\+\\s*lmCoord\\.x\\s*\\*\\s*lmCoord\\.x"
            + "\\s*\\*\\s*blocklightCol\\s*\\)\\s*\\*\\s*WEATHER_OPACITY\\s*;");

    /**
     * The finalDiffuse statement shared by both Complementary recombine patchers. Both keep the
     * matched text verbatim and insert scaling lines before it.
     */
    private static final Pattern CR_RECOMBINE = Pattern.compile(
            "vec3\\s+finalDiffuse\\s*=\\s*pow2\\s*\\(\\s*directionShade\\s*\\*\\s*vanillaAO\\s*\\)"
            + "\\s*\\*\\s*\\(\\s*blockLighting\\s*\\+\\s*pow2\\s*\\(\\s*sceneLighting\\s*\\)"
            + "\\s*\\+\\s*minLighting\\s*\\)\\s*\\+\\s*pow2\\s*\\(\\s*emission\\s*\\)\\s*;");

    /**
     * Matches both GetSky and GetLowQualitySky up to each one's first 'return finalSky;'.
     * patchCrSky loops over every match instead of stopping at the first.
     */
    private static final Pattern CR_SKY_RETURN = Pattern.compile(
            "(vec3\\s+(?:GetSky|GetLowQualitySky)\\s*\\([^)]*\\)\\s*\\{[\\s\\S]*?)"
            + "return\\s+finalSky\\s*;");

    /**
     * Group 1 is the GetAtmFogColor argument list, which is copied into the replacement. The
     * pattern matches only when that list contains no ')', so an argument that is itself a call
     * prevents a match.
     */
    private static final Pattern CR_ATM_FOG_CALL = Pattern.compile(
            "vec3\\s+fogColorM\\s*=\\s*GetAtmFogColor\\s*\\(([^)]*)\\)\\s*;");

    private static final Pattern CR_BLOOM_FOG_RETURN = Pattern.compile(
            "return\\s+1\\.0\\s*\\+\\s*bloomFog\\s*\\*\\s*bloomFogMult\\s*;");

    /**
     * Matches the first plain 'return volumetricLight;' anywhere in the source.
     */
    private static final Pattern CR_VL_RETURN = Pattern.compile(
            "return\\s+volumetricLight\\s*;");

    /**
     * Matches an expression with no trailing semicolon, so its replacement has to use a
     * block-comment marker.
     */
    private static final Pattern CR_WEATHER_RECOMBINE = Pattern.compile(
            "\\(\\s*ambientColor\\s*\\+\\s*0\\.2\\s*\\*\\s*lightColor\\s*\\)\\s*\\*\\s*lmCoord\\.y"
            + "\\s*\\*\\s*\\(\\s*0\\.6\\s*\\+\\s*0\\.3\\s*\\*\\s*sunFactor\\s*\\)");

    /**
     * BSL's max of the two held block-light values. patchBslHeldLight rewrites every occurrence.
     */
    private static final Pattern BSL_HELDLIGHT_ASSIGN = Pattern.compile(
            "float\\s+heldLightValue\\s*=\\s*max\\s*\\(\\s*float\\s*\\(\\s*heldBlockLightValue\\s*\\)"
            + "\\s*,\\s*float\\s*\\(\\s*heldBlockLightValue2\\s*\\)\\s*\\)\\s*;");
    /**
     * Matches only when the two heldLight declarations are adjacent, with nothing but whitespace
     * between them.
     */
    private static final Pattern CR_HELDLIGHT_ASSIGN = Pattern.compile(
            "float\\s+heldLight\\s*=\\s*heldBlockLightValue\\s*;\\s*"
            + "float\\s+heldLight2\\s*=\\s*heldBlockLightValue2\\s*;");

    /**
     * The linear held-light falloff, with its 0.9333 cap, that patchBslHeldFalloff replaces.
     */
    private static final Pattern BSL_HELDLIGHT_FALLOFF = Pattern.compile(
            "float\\s+handlight\\s*=\\s*min\\s*\\(\\s*\\(\\s*heldLightValue\\s*-\\s*2\\.0\\s*\\*"
            + "\\s*length\\s*\\(\\s*heldLightPos\\s*\\)\\s*\\)\\s*/\\s*15\\.0\\s*,\\s*0\\.9333\\s*\\)\\s*;");
    /**
     * First of the three Complementary falloff sites. patchCrHeldFalloff rewrites all three
     * together or none of them.
     */
    private static final Pattern CR_HELDLIGHT_DIST = Pattern.compile(
            "float\\s+lViewPosL\\s*=\\s*length\\s*\\(\\s*playerPosLightM\\s*\\)\\s*\\+\\s*6\\.0\\s*;");
    private static final Pattern CR_HELDLIGHT_FALLOFF_MAIN = Pattern.compile(
            "heldLight\\s*=\\s*pow2\\s*\\(\\s*pow2\\s*\\(\\s*heldLight\\s*\\*\\s*0\\.47\\s*/\\s*lViewPosL\\s*\\)\\s*\\)\\s*;");
    private static final Pattern CR_HELDLIGHT_FALLOFF_OFF = Pattern.compile(
            "heldLight2\\s*=\\s*pow2\\s*\\(\\s*pow2\\s*\\(\\s*heldLight2\\s*\\*\\s*0\\.47\\s*/\\s*lViewPosL\\s*\\)\\s*\\)\\s*;");

    /**
     * No banner text is checked for Photon. A source counts as Photon when it declares either of
     * these two functions.
     */
    private static final Pattern PHOTON_HEADER = Pattern.compile(
            "float\\s+get_blocklight_falloff\\s*\\(|vec3\\s+atmosphere_scattering\\s*\\(");

    /**
     * Matches the light_color multiply. Only its first occurrence is scaled.
     */
    private static final Pattern PHOTON_LIGHT_COLOR_MUL = Pattern.compile(
            "lighting\\s*\\*=\\s*light_color\\s*;");
    /**
     * Group 1 keeps the get_skylight_falloff argument list. Like the other [^)]* captures, it
     * cannot span a nested call.
     */
    private static final Pattern PHOTON_SKYLIGHT_ADD = Pattern.compile(
            "lighting\\s*\\+=\\s*skylight\\s*\\*\\s*get_skylight_falloff\\s*\\(([^)]*)\\)\\s*;");
    /**
     * Group 1 is the 'lighting +=' prefix. Group 2 is the term 0.15 * <identifier or member path>
     * * directional_lighting. Keeping them apart lets the cave factor be placed in front of the
     * term without touching the rest of the statement.
     */
    private static final Pattern PHOTON_CAVE_LIGHTING_PREFIX = Pattern.compile(
            "(lighting\\s*\\+=\\s*)(0\\.15\\s*\\*\\s*[A-Za-z0-9_.]+\\s*\\*\\s*directional_lighting)");

    /**
     * Matches only the atmosphere addend of the sky accumulation, not the statements that build
     * sky before it.
     */
    private static final Pattern PHOTON_SKY_ATMOSPHERE_ADD = Pattern.compile(
            "sky\\s*\\+=\\s*atmosphere\\s*;");

    /**
     * Separates the 'scattering +=' prefix from the ambient term. The trailing semicolon lies
     * outside group 2, so the replacement can close its added parenthesis and then restore the
     * semicolon.
     */
    private static final Pattern PHOTON_ANALYTIC_AMBIENT = Pattern.compile(
            "(scattering\\s*\\+=\\s*)"
            + "(2\\.0\\s*\\*\\s*\\(\\s*rayleigh_scattering\\s*\\+\\s*mie_scattering\\s*\\)"
            + "\\s*\\*\\s*isotropic_phase\\s*\\*\\s*ambient_color)\\s*;");
    /**
     * The lazy [\s\S]*? lets the direct term span any text, line breaks included, from its
     * rayleigh_scattering opening to the first following 'light_color * (1.0 - 0.9 * rainStrength)
     * * shadow'.
     */
    private static final Pattern PHOTON_ANALYTIC_DIRECT = Pattern.compile(
            "(scattering\\s*\\+=\\s*)"
            + "(scatter_amount\\s*\\*\\s*\\(\\s*rayleigh_scattering[\\s\\S]*?"
            + "light_color\\s*\\*\\s*\\(\\s*1\\.0\\s*-\\s*0\\.9\\s*\\*\\s*rainStrength\\s*\\)\\s*\\*\\s*shadow)\\s*;");
    /**
     * Raymarched counterpart of PHOTON_ANALYTIC_AMBIENT, built on the vec2 light_sky term.
     */
    private static final Pattern PHOTON_RAYMARCH_AMBIENT = Pattern.compile(
            "(scattering\\s*\\+=\\s*)"
            + "(2\\.0\\s*\\*\\s*light_sky\\s*\\*\\s*vec2\\s*\\(\\s*isotropic_phase\\s*\\)"
            + "\\s*\\*\\s*ambient_color)\\s*;");
    /**
     * Raymarched counterpart of PHOTON_ANALYTIC_DIRECT. Its text is fully spelled out, so unlike
     * the analytic form it cannot span unrelated code.
     */
    private static final Pattern PHOTON_RAYMARCH_DIRECT = Pattern.compile(
            "(scattering\\s*\\+=\\s*)"
            + "(scatter_amount\\s*\\*\\s*\\(\\s*light_sun\\s*\\*\\s*vec2\\s*\\(\\s*isotropic_phase\\s*,"
            + "\\s*mie_phase\\s*\\)\\s*\\)\\s*\\*\\s*light_color"
            + "\\s*\\*\\s*\\(\\s*1\\.0\\s*-\\s*0\\.9\\s*\\*\\s*rainStrength\\s*\\))\\s*;");

    /**
     * Matches the alpha premultiply of the weather colour, which patchPhotonWeather keeps and then
     * extends.
     */
    private static final Pattern PHOTON_WEATHER_PREMUL = Pattern.compile(
            "frag_color\\.rgb\\s*\\*=\\s*frag_color\\.a\\s*;");

    /**
     * Matches only the main-hand call with heldItemId. The off-hand call with heldItemId2 has its
     * own pattern below.
     */
    private static final Pattern PHOTON_HELDLIGHT_CALL_MAIN = Pattern.compile(
            "get_handheld_light_color\\s*\\(\\s*heldItemId\\s*,\\s*heldBlockLightValue\\s*\\)");
    private static final Pattern PHOTON_HELDLIGHT_CALL_OFF = Pattern.compile(
            "get_handheld_light_color\\s*\\(\\s*heldItemId2\\s*,\\s*heldBlockLightValue2\\s*\\)");

    /**
     * Any one of these varying declarations marks a source as Sildur's.
     */
    private static final Pattern SILDURS_HEADER = Pattern.compile(
            "varying\\s+vec3\\s+(?:rawAvg|ambientNdotL|getSunlight)\\s*;");
    /**
     * Each Sildur's pattern pins one exact statement or expression, numeric literals included. A
     * literal that differs in the source leaves only that site unpatched, and the other sites
     * still apply.
     */
    private static final Pattern SILDURS_LIGHTC_MAIN = Pattern.compile(
            "vec3\\s+LightC\\s*=\\s*mix\\s*\\(\\s*sunlight\\s*,\\s*moonlight\\s*,\\s*moonVisibility"
            + "\\s*\\)\\s*\\*\\s*\\(\\s*1\\.0\\s*-\\s*rainStrength\\s*\\*\\s*0\\.99\\s*\\)\\s*;");
    /**
     * Composite-pass form, with 0.65 folded into both addends. SILDURS_AMB1_GBUFFER is the gbuffer
     * form, which applies 0.65 outside the parentheses.
     */
    private static final Pattern SILDURS_AMB1 = Pattern.compile(
            "vec3\\s+amb1\\s*=\\s*\\(\\s*sun_ambient\\s*\\*\\s*visibility\\.x\\s*\\+\\s*moon_ambient"
            + "\\s*\\*\\s*visibility\\.y\\s*\\)\\s*\\*\\s*SkyL2\\s*\\*\\s*"
            + "\\(\\s*0\\.03\\s*\\*\\s*0\\.65\\s*\\+\\s*tr\\s*\\*\\s*0\\.17\\s*\\*\\s*0\\.65\\s*\\)\\s*;");
    private static final Pattern SILDURS_LIGHTC_WATER = Pattern.compile(
            "LightC\\s*=\\s*mix\\s*\\(\\s*waterC\\s*,\\s*waterC\\s*\\*\\s*0\\.0125\\s*,\\s*moonVisibility"
            + "\\s*\\)\\s*\\*\\s*\\(\\s*1\\.0\\s*-\\s*rainStrength\\s*\\*\\s*0\\.99\\s*\\)\\s*;");
    private static final Pattern SILDURS_HELDLIGHT = Pattern.compile(
            "max\\s*\\(\\s*float\\s*\\(\\s*heldBlockLightValue\\s*\\)\\s*,"
            + "\\s*float\\s*\\(\\s*heldBlockLightValue2\\s*\\)\\s*\\)");
    /**
     * Matches min(skyL + 6/16., 9/16.). The escaped dot requires the literal to be written as 16.
     * rather than 16.0.
     */
    private static final Pattern SILDURS_AMBIENTC_FLOOR = Pattern.compile(
            "min\\s*\\(\\s*skyL\\s*\\+\\s*6\\s*/\\s*16\\.\\s*,\\s*9\\s*/\\s*16\\.\\s*\\)");
    private static final Pattern SILDURS_AMB1_GBUFFER = Pattern.compile(
            "vec3\\s+amb1\\s*=\\s*\\(\\s*sun_ambient\\s*\\*\\s*visibility\\.x\\s*\\+"
            + "\\s*moon_ambient\\s*\\*\\s*visibility\\.y\\s*\\)\\s*\\*\\s*SkyL2\\s*\\*"
            + "\\s*\\(\\s*0\\.03\\s*\\+\\s*tr\\s*\\*\\s*0\\.17\\s*\\)\\s*\\*\\s*0\\.65\\s*;");
    /**
     * Matches only the 0.9 sunlight assignment, whose result patchSildursRecombine scales by the
     * outdoor factor.
     */
    private static final Pattern SILDURS_FINAL_SUNLIGHT = Pattern.compile(
            "finalSunlight\\s*=\\s*sunlight\\s*\\*\\s*0\\.9\\s*;");
    /**
     * Water ambient statement. The replacement regroups it so that only the ambientC and moonC
     * terms are scaled.
     */
    private static final Pattern SILDURS_WATER_AMBIENT = Pattern.compile(
            "ambientNdotL\\.rgb\\s*=\\s*ambientC\\s*\\*\\s*SkyL2\\s*\\*\\s*0\\.3"
            + "\\s*\\+\\s*moonC\\s*\\+\\s*emissiveLightC\\s*\\+\\s*wminlight\\s*;");
    /**
     * Matches the bare assignment in the water pass. Its replacement also multiplies by skyL.
     */
    private static final Pattern SILDURS_WATER_GETSUNLIGHT = Pattern.compile(
            "getSunlight\\s*=\\s*sunlight\\s*;");
    /**
     * The night-vision ternary for the water minimum light. Both literals must match exactly.
     */
    private static final Pattern SILDURS_WMINLIGHT = Pattern.compile(
            "float\\s+wminlight\\s*=\\s*\\(\\s*nightVision\\s*>\\s*0\\.01\\s*\\)"
            + "\\s*\\?\\s*0\\.075\\s*:\\s*0\\.00008\\s*;");
    /**
     * Here 'mix(' must be written with no space before its parenthesis, unlike in most other
     * patterns.
     */
    private static final Pattern SILDURS_WATER_REFL_MIX = Pattern.compile(
            "c\\s*=\\s*mix\\(\\s*c\\s*,\\s*reflection\\.rgb\\s*,\\s*fresnel\\s*\\)\\s*;");
    /**
     * The fogC declaration, matched once and scaled as a whole.
     */
    private static final Pattern SILDURS_FOGC = Pattern.compile(
            "vec3\\s+fogC\\s*=\\s*hr\\.rgb\\s*\\*\\s*\\(\\s*0\\.7\\s*\\+\\s*0\\.3\\s*\\*\\s*tmult"
            + "\\s*\\)\\s*\\*\\s*\\(\\s*1\\.33\\s*-\\s*rainStrength\\s*\\*\\s*0\\.67\\s*\\)\\s*;");
    /**
     * A term that can occur several times, so the chunk-fog patch rewrites every occurrence.
     */
    private static final Pattern SILDURS_CHUNK_FOG = Pattern.compile(
            "hr\\.rgb\\s*\\*\\s*\\(\\s*1\\.0\\s*-\\s*rainStrength\\s*\\*\\s*0\\.25\\s*\\)");
    /**
     * patchSildursExposure wraps every occurrence of pow(eyeAdapt, 0.88) that this matches.
     */
    private static final Pattern SILDURS_EYEADAPT = Pattern.compile(
            "pow\\s*\\(\\s*eyeAdapt\\s*,\\s*0\\.88\\s*\\)");

    /**
     * Keys already reported by logOnce. Entries are only ever added, so the set holds one string
     * per distinct key seen.
     */
    private static final Set<String> LOGGED = new HashSet<>();

    public enum Profile { NONE, BSL, COMPLEMENTARY_REIMAGINED, COMPLEMENTARY_UNBOUND, RETHINKING_VOXELS, PHOTON, SILDURS }

    /**
     * patch writes this each time it returns a modified source, and nothing in this class resets
     * it to NONE. It is volatile so that callers on other threads see the latest write.
     */
    private static volatile Profile activeProfile = Profile.NONE;

    /**
     * Sticky: after one Complementary source with the Unbound marker is seen, later Complementary
     * sources are also profiled, labelled and tagged as cu, because no code in this class clears
     * the flag.
     */
    private static volatile boolean complementaryIsUnbound = false;

    /**
     * Sticky in the same way as complementaryIsUnbound, and takes precedence over it in the
     * profile, label and tag choices.
     */
    private static volatile boolean complementaryIsRethinkingVoxels = false;

    public static Profile activeProfile() { return activeProfile; }

    /**
     * True once any call to patch has returned a modified source.
     */
    public static boolean isRailBActive() { return activeProfile != Profile.NONE; }

    private TdShaderPatcher() {
    }

    /**
     * Returns either the very reference it was given or a new patched string, so callers can
     * compare identity to learn whether anything changed. Checks run in order: null or empty, the
     * config switch, the existing marker, then each family in turn. A family whose header matched
     * but whose patchers changed nothing falls through to the next family's check.
     */
    public static String patch(String source) {
        if (source == null || source.isEmpty()) {
            return source;
        }
        // When patching is switched off in the config, the source passes through and activeProfile
        // is left unchanged.
        if (!TdConfig.railBPatching()) {
            return source;
        }
        // Prevents double patching: a source already carrying a // td_patched: marker comes back
        // unchanged.
        if (source.contains(PATCH_MARKER_PREFIX)) {
            return source;
        }
        try {
            Matcher m = BSL_HEADER.matcher(source);
            if (m.find()) {
                String version = m.group(1).trim();
                // The patchers form a chain, each working on the previous result. Each returns its
                // input when its site is missing, so any subset of sites can apply.
                String result = patchBslRecombine(source, version);
                result = patchBslSky(result, version);
                result = patchBslFog(result, version);
                result = patchBslLightShafts(result, version);
                result = patchBslWeather(result, version);
                result = patchBslHeldLight(result, version);
                result = patchBslHeldFalloff(result, version);
                // Reference comparison is enough here. A patcher that finds nothing returns the
                // exact string it was given, while any splice builds a new string, so this is true
                // exactly when at least one BSL site matched.
                if (result != source) {
                    activeProfile = Profile.BSL;
                    return result;
                }
            }

            if (COMPLEMENTARY_HEADER.matcher(source).find()) {
                // The variant flags are updated before patching, even if no site ends up matching
                // in this source.
                if (!complementaryIsRethinkingVoxels && RV_MARKER.matcher(source).find()) {
                    complementaryIsRethinkingVoxels = true;
                }
                if (!complementaryIsRethinkingVoxels && !complementaryIsUnbound
                        && CU_MARKER.matcher(source).find()) {
                    complementaryIsUnbound = true;
                }
                // Both branches use the same recombine pattern. The choice changes only the marker
                // tag and the log text.
                String result = complementaryIsRethinkingVoxels
                        ? patchRvRecombine(source) : patchComplementaryReimagined(source);
                // The remaining Complementary patchers run for all three variants, and
                // complementaryTag names the variant in each marker.
                result = patchCrSky(result);
                result = patchCrAtmFog(result);
                result = patchCrBloomFog(result);
                result = patchCrVolumetricLight(result);
                result = patchCrWeather(result);
                result = patchCrHeldLight(result);
                result = patchCrHeldFalloff(result);
                if (result != source) {
                    // Chooses the profile in the same order as complementaryTag: Rethinking
                    // Voxels, then Unbound, otherwise Reimagined.
                    activeProfile = complementaryIsRethinkingVoxels ? Profile.RETHINKING_VOXELS
                            : complementaryIsUnbound ? Profile.COMPLEMENTARY_UNBOUND
                            : Profile.COMPLEMENTARY_REIMAGINED;
                    return result;
                }
            }

            if (PHOTON_HEADER.matcher(source).find()) {
                // Each Photon patcher handles its own sites, and a partial match in any of them
                // counts as a change.
                String result = patchPhotonRecombine(source);
                result = patchPhotonHeldLight(result);
                result = patchPhotonSky(result);
                result = patchPhotonAnalyticFog(result);
                result = patchPhotonRaymarchFog(result);
                result = patchPhotonWeather(result);
                if (result != source) {
                    activeProfile = Profile.PHOTON;
                    return result;
                }
            }

            if (SILDURS_HEADER.matcher(source).find()) {
                // Order is recombine, held light, then exposure. The three patterns target
                // different text, so no step undoes another.
                String result = patchSildursRecombine(source);
                result = patchSildursHeldLight(result);
                result = patchSildursExposure(result);
                if (result != source) {
                    activeProfile = Profile.SILDURS;
                    return result;
                }
            }
            // No family changed the text, so activeProfile keeps whatever value it already had.
            return source;
        } catch (Throwable t) {
            // Any Throwable from matching or splicing is logged and the original text is returned,
            // so a half-edited shader never leaves patch. activeProfile is not updated on this
            // path.
            LOGGER.warn("[TDCompat] shader patch failed, returning unmodified source", t);
            return source;
        }
    }

    /**
     * Inserts the two scaling statements before the matched albedo line, so sceneLighting and
     * minLighting are already scaled when albedo is multiplied, and writes the matched line back
     * unchanged. Example: sceneLighting 0.8 with td_outdoorMul() 0.5 adds 0.4 to the sum.
     */
    private static String patchBslRecombine(String source, String version) {
        Matcher m = BSL_RECOMBINE.matcher(source);
        if (!m.find()) return source;

        // Each '\n    ' puts the next statement on its own line, indented four spaces. The marker
        // ends up as a // comment after the original statement.
        String replacement =
                "sceneLighting *= td_outdoorMul();\n    "
                        + "minLighting *= td_caveMul();\n    "
                        + m.group() + "\n    "
                        + PATCH_MARKER_PREFIX + " bsl_v8";

        String patched = source.substring(0, m.start())
                + replacement
                + source.substring(m.end());

        // The key includes the version, so each BSL version logs its own message once.
        logOnce("bsl:recombine:" + version,
                () -> LOGGER.info("[TDCompat] BSL ({}) recombine site patched (Rail B active)",
                        version));
        return patched;
    }

    /**
     * group(1) carries the function text up to the return, so only 'return sky;' is replaced.
     * Example: sky 0.6 with td_outdoorMul() 0.25 returns 0.15.
     */
    private static String patchBslSky(String source, String version) {
        Matcher m = BSL_SKY_RETURN.matcher(source);
        if (!m.find()) return source;
        String replacement = m.group(1) + "return sky * td_outdoorMul();"
                + " " + PATCH_MARKER_PREFIX + " bsl_sky";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        logOnce("bsl:sky:" + version,
                () -> LOGGER.info("[TDCompat] BSL ({}) sky return patched (Rail B active)", version));
        return patched;
    }

    /**
     * Same splice as patchBslSky, applied to the first GetFogColor return of fog.
     */
    private static String patchBslFog(String source, String version) {
        Matcher m = BSL_FOG_RETURN.matcher(source);
        if (!m.find()) return source;
        String replacement = m.group(1) + "return fog * td_outdoorMul();"
                + " " + PATCH_MARKER_PREFIX + " bsl_fog";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        logOnce("bsl:fog:" + version,
                () -> LOGGER.info("[TDCompat] BSL ({}) fog return patched (Rail B active)", version));
        return patched;
    }

    /**
     * Scales the light-shaft colour vl before it is added. Example: with td_outdoorMul() 0,
     * color.rgb gains nothing from the shafts.
     */
    private static String patchBslLightShafts(String source, String version) {
        Matcher m = BSL_LIGHTSHAFTS_ADD.matcher(source);
        if (!m.find()) return source;
        String replacement = "color.rgb += vl * td_outdoorMul();"
                + " " + PATCH_MARKER_PREFIX + " bsl_lightshafts";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        logOnce("bsl:lightshafts:" + version,
                () -> LOGGER.info("[TDCompat] BSL ({}) light-shafts add patched (Rail B active)",
                        version));
        return patched;
    }

    /*
     * BSL weather: only the ambient term is scaled by the outdoor factor; the block-light term
     * and WEATHER_OPACITY stay as they are.
     */
    private static String patchBslWeather(String source, String version) {
        Matcher m = BSL_WEATHER_RECOMBINE.matcher(source);
        if (!m.find()) return source;
        // Example: with td_outdoorMul() 0, the albedo is multiplied only by lmCoord.x squared
        // times blocklightCol, times WEATHER_OPACITY.
        String replacement =
                "albedo.rgb *= (ambientCol * td_outdoorMul()"
                        + " + lmCoord.x * lmCoord.x * blocklightCol) *"
                        + " WEATHER_OPACITY;"
                        + " " + PATCH_MARKER_PREFIX + " bsl_weather";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        logOnce("bsl:weather:" + version,
                () -> LOGGER.info("[TDCompat] BSL ({}) weather recombine patched"
                        + " (Rail B active)", version));
        return patched;
    }

    /**
     * Human-readable variant name for log messages, read from the sticky flags at the moment of
     * the call.
     */
    private static String complementaryLabel() {
        if (complementaryIsRethinkingVoxels) {
            return "Rethinking Voxels";
        }
        return complementaryIsUnbound ? "Complementary Unbound" : "Complementary Reimagined";
    }

    /**
     * Short variant tag for td_patched markers and log-once keys. Rethinking Voxels wins over
     * Unbound.
     */
    private static String complementaryTag() {
        if (complementaryIsRethinkingVoxels) {
            return "rv";
        }
        return complementaryIsUnbound ? "cu" : "cr";
    }

    /*
     * Complementary (r5.x): sceneLighting is scaled by the outdoor factor and minLighting by the
     * cave factor right before the finalDiffuse line, which stays whole.
     */
    private static String patchComplementaryReimagined(String source) {
        Matcher m = CR_RECOMBINE.matcher(source);
        if (!m.find()) return source;

        // This branch runs only when the Rethinking Voxels flag is false, so complementaryTag
        // gives cr or cu here.
        String replacement =
                "sceneLighting *= td_outdoorMul();\n    "
                        + "minLighting *= td_caveMul();\n    "
                        + m.group() + "\n    "
                        + PATCH_MARKER_PREFIX + " " + complementaryTag() + "_r5";

        String patched = source.substring(0, m.start())
                + replacement
                + source.substring(m.end());

        final String label = complementaryLabel();
        logOnce(complementaryTag() + ":recombine:r5",
                () -> LOGGER.info("[TDCompat] {} (r5.x) recombine site patched (Rail B active)",
                        label));
        return patched;
    }

    /*
     * Rethinking Voxels (r0.1): same recombine shape as Complementary, tagged rv_r0.
     */
    private static String patchRvRecombine(String source) {
        // Same splice as patchComplementaryReimagined. Only the fixed rv_r0 marker and the log key
        // differ.
        Matcher m = CR_RECOMBINE.matcher(source);
        if (!m.find()) return source;

        String replacement =
                "sceneLighting *= td_outdoorMul();\n    "
                        + "minLighting *= td_caveMul();\n    "
                        + m.group() + "\n    "
                        + PATCH_MARKER_PREFIX + " rv_r0";

        String patched = source.substring(0, m.start())
                + replacement
                + source.substring(m.end());

        logOnce("rv:recombine:r0",
                () -> LOGGER.info("[TDCompat] Rethinking Voxels (r0.1) recombine site patched "
                        + "(Rail B active)"));
        return patched;
    }

    /**
     * Rewrites every GetSky and GetLowQualitySky return in a single pass, using appendReplacement
     * and appendTail to rebuild the text.
     */
    private static String patchCrSky(String source) {
        Matcher m = CR_SKY_RETURN.matcher(source);
        StringBuffer sb = new StringBuffer();
        boolean any = false;
        while (m.find()) {
            any = true;
            String repl = m.group(1)
                    + "return finalSky * td_outdoorMul();"
                    + " " + PATCH_MARKER_PREFIX + " " + complementaryTag() + "_sky";
            // quoteReplacement is needed because group 1 is raw shader text. Any '$' or '\' in it
            // would otherwise be read by appendReplacement as a group reference or an escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        // With no match, nothing was appended, so the original reference is returned and patch's
        // identity check stays false.
        if (!any) return source;
        // appendTail copies the text after the last match. Without it, the rest of the shader
        // would be lost.
        m.appendTail(sb);
        final String label = complementaryLabel();
        logOnce(complementaryTag() + ":sky:r5",
                () -> LOGGER.info("[TDCompat] {} (r5.x) sky returns patched (Rail B active)", label));
        return sb.toString();
    }

    /**
     * Multiplies the whole GetAtmFogColor result by td_outdoorMul() and keeps the original
     * arguments as captured.
     */
    private static String patchCrAtmFog(String source) {
        Matcher m = CR_ATM_FOG_CALL.matcher(source);
        if (!m.find()) return source;
        String replacement =
                "vec3 fogColorM = GetAtmFogColor(" + m.group(1) + ") * td_outdoorMul();"
                + " " + PATCH_MARKER_PREFIX + " " + complementaryTag() + "_atmfog";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        final String label = complementaryLabel();
        logOnce(complementaryTag() + ":atmfog:r5",
                () -> LOGGER.info("[TDCompat] {} (r5.x) atmospheric fog call patched"
                        + " (Rail B active)", label));
        return patched;
    }

    private static String patchCrBloomFog(String source) {
        Matcher m = CR_BLOOM_FOG_RETURN.matcher(source);
        if (!m.find()) return source;
        // Only the bloom term is scaled, not the constant 1.0. With bloomFog*bloomFogMult at 0.4
        // and td_outdoorMul() at 0.5, the function returns 1.2 instead of 1.4; at 0 it returns
        // exactly 1.0.
        String replacement =
                "return 1.0 + bloomFog * bloomFogMult * td_outdoorMul();"
                + " " + PATCH_MARKER_PREFIX + " " + complementaryTag() + "_bloomfog";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        final String label = complementaryLabel();
        logOnce(complementaryTag() + ":bloomfog:r5",
                () -> LOGGER.info("[TDCompat] {} (r5.x) bloom fog return patched"
                        + " (Rail B active)", label));
        return patched;
    }

    /*
     * Scales the volumetric light result by the outdoor factor just before it is returned.
     */
    private static String patchCrVolumetricLight(String source) {
        Matcher m = CR_VL_RETURN.matcher(source);
        if (!m.find()) return source;
        // Only the rgb part is scaled, so the alpha component of volumetricLight is returned as
        // computed.
        String replacement =
                "volumetricLight.rgb *= td_outdoorMul();"
                + " return volumetricLight;"
                + " " + PATCH_MARKER_PREFIX + " " + complementaryTag() + "_vl";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        final String label = complementaryLabel();
        logOnce(complementaryTag() + ":vl:r5",
                () -> LOGGER.info("[TDCompat] {} (r5.x) volumetric light return patched"
                        + " (Rail B active)", label));
        return patched;
    }

    private static String patchCrWeather(String source) {
        Matcher m = CR_WEATHER_RECOMBINE.matcher(source);
        if (!m.find()) return source;
        // The replacement is an expression inside a longer line, so the marker is a block comment;
        // a // marker would comment out whatever follows on that line. Example: with
        // td_outdoorMul() 0.5, the whole weather light product is halved.
        String replacement =
                "(ambientColor + 0.2 * lightColor) * td_outdoorMul() * lmCoord.y"
                + " * (0.6 + 0.3 * sunFactor) /* td_patched: "
                + complementaryTag() + "_weather */";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        final String label = complementaryLabel();
        logOnce(complementaryTag() + ":weather:r5",
                () -> LOGGER.info("[TDCompat] {} (r5.x) weather recombine patched"
                        + " (Rail B active)", label));
        return patched;
    }

    /*
     * Normalises both held block-light values before BSL takes their maximum; every matching
     * assign is rewritten.
     */
    private static String patchBslHeldLight(String source, String version) {
        Matcher m = BSL_HELDLIGHT_ASSIGN.matcher(source);
        StringBuffer sb = new StringBuffer();
        boolean any = false;
        while (m.find()) {
            any = true;
            // Each value passes through td_normHeld before the max, so the larger normalised value
            // wins rather than the larger raw one.
            String repl =
                    "float heldLightValue = max(td_normHeld(float(heldBlockLightValue)), "
                    + "td_normHeld(float(heldBlockLightValue2))); "
                    + PATCH_MARKER_PREFIX + " bsl_heldlight";
            // quoteReplacement stops appendReplacement from reading any character of the
            // replacement as group syntax.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        if (!any) return source;
        m.appendTail(sb);
        logOnce("bsl:heldlight:" + version,
                () -> LOGGER.info("[TDCompat] BSL ({}) held-light assigns patched"
                        + " (Rail B active)", version));
        return sb.toString();
    }

    private static String patchCrHeldLight(String source) {
        Matcher m = CR_HELDLIGHT_ASSIGN.matcher(source);
        if (!m.find()) return source;
        // Unlike the BSL version, only the first matching pair of declarations is rewritten.
        String replacement =
                "float heldLight = td_normHeld(heldBlockLightValue);"
                + " float heldLight2 = td_normHeld(heldBlockLightValue2); "
                + PATCH_MARKER_PREFIX + " " + complementaryTag() + "_heldlight";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        final String label = complementaryLabel();
        // The label is read once here, after the variant flags were set earlier in this patch
        // call.
        logOnce(complementaryTag() + ":heldlight:r5",
                () -> LOGGER.info("[TDCompat] {} (r5.x) held-light assigns patched"
                        + " (Rail B active)", label));
        return patched;
    }

    /*
     * Replaces BSL's linear held-light falloff with td_heldFalloffBsl, capped at 0.95.
     */
    private static String patchBslHeldFalloff(String source, String version) {
        Matcher m = BSL_HELDLIGHT_FALLOFF.matcher(source);
        if (!m.find()) return source;
        // Example of the replaced form: a value of 15 at distance 3 gives min((15 - 6) / 15,
        // 0.9333) = 0.6. The new result comes from td_heldFalloffBsl and is capped at 0.95 instead
        // of 0.9333.
        String replacement =
                "float handlight = min(td_heldFalloffBsl(heldLightValue,"
                + " length(heldLightPos)), 0.95); " + PATCH_MARKER_PREFIX + " bsl_heldfalloff";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        logOnce("bsl:heldfalloff:" + version,
                () -> LOGGER.info("[TDCompat] BSL ({}) held-light falloff unified"
                        + " (Rail B active)", version));
        return patched;
    }

    /*
     * Drops the +6.0 distance offset and routes both held-light falloffs through
     * td_heldFalloffCr. All three sites must match, otherwise the source is returned unchanged.
     */
    private static String patchCrHeldFalloff(String source) {
        Matcher mDist = CR_HELDLIGHT_DIST.matcher(source);
        if (!mDist.find()) return source;
        final String tag = complementaryTag();
        // Example: a light 4 units away had lViewPosL 10 before this edit and has 4 after it,
        // which is why both falloff lines below must change with it.
        String distRepl =
                "float lViewPosL = length(playerPosLightM);"
                + " " + PATCH_MARKER_PREFIX + " " + tag + "_dist";
        String s1 = source.substring(0, mDist.start()) + distRepl + source.substring(mDist.end());

        // Each later matcher runs on the previous intermediate string, so match offsets always
        // refer to the text being spliced.
        Matcher mMain = CR_HELDLIGHT_FALLOFF_MAIN.matcher(s1);
        // Returning source rather than s1 discards the distance edit when a later site is missing.
        if (!mMain.find()) return source;
        String mainRepl =
                "heldLight = td_heldFalloffCr(heldLight, lViewPosL);"
                + " " + PATCH_MARKER_PREFIX + " " + tag + "_heldfalloff";
        String s2 = s1.substring(0, mMain.start()) + mainRepl + s1.substring(mMain.end());

        Matcher mOff = CR_HELDLIGHT_FALLOFF_OFF.matcher(s2);
        if (!mOff.find()) return source;
        String offRepl =
                "heldLight2 = td_heldFalloffCr(heldLight2, lViewPosL);"
                + " " + PATCH_MARKER_PREFIX + " " + tag + "_heldfalloff";
        String s3 = s2.substring(0, mOff.start()) + offRepl + s2.substring(mOff.end());

        final String label = complementaryLabel();
        logOnce(tag + ":heldfalloff:r5",
                () -> LOGGER.info("[TDCompat] {} (r5.x) held-light falloff unified"
                        + " (Rail B active)", label));
        return s3;
    }

    /*
     * Photon (v1.x): the light_color multiply and the skylight add are scaled by the outdoor
     * factor, and the cave lighting term is prefixed with the cave factor. Each site is patched
     * on its own, so partial matches still apply.
     */
    private static String patchPhotonRecombine(String source) {
        // working is matched again after each splice, so later matchers see earlier edits and
        // their offsets stay valid.
        String working = source;
        boolean any = false;

        Matcher mLc = PHOTON_LIGHT_COLOR_MUL.matcher(working);
        if (mLc.find()) {
            String repl =
                    "lighting *= light_color * td_outdoorMul();"
                    + " " + PATCH_MARKER_PREFIX + " photon_lightcolor";
            working = working.substring(0, mLc.start()) + repl + working.substring(mLc.end());
            any = true;
        }
        Matcher mSky = PHOTON_SKYLIGHT_ADD.matcher(working);
        if (mSky.find()) {
            String repl =
                    "lighting += skylight * get_skylight_falloff(" + mSky.group(1)
                    + ") * td_outdoorMul(); " + PATCH_MARKER_PREFIX + " photon_skylight";
            working = working.substring(0, mSky.start()) + repl + working.substring(mSky.end());
            any = true;
        }
        Matcher mCave = PHOTON_CAVE_LIGHTING_PREFIX.matcher(working);
        if (mCave.find()) {
            // The marker sits in a block comment between '+=' and the term, because the statement
            // continues after it. Example: with td_caveMul() 0.5, the 0.15 * x *
            // directional_lighting term adds half as much.
            String repl =
                    mCave.group(1) + "/* td_patched: photon_cave */"
                    + " td_caveMul() * " + mCave.group(2);
            working = working.substring(0, mCave.start()) + repl + working.substring(mCave.end());
            any = true;
        }
        // When no site matched, the original reference is returned, so patch's identity check
        // stays false.
        if (!any) return source;
        logOnce("photon:recombine:v1",
                () -> LOGGER.info("[TDCompat] Photon (v1.x) recombine sites patched"
                        + " (Rail B active)"));
        return working;
    }

    /*
     * Normalises the held light values passed to get_handheld_light_color and rounds them back
     * to int.
     */
    private static String patchPhotonHeldLight(String source) {
        String working = source;
        boolean any = false;
        Matcher mMain = PHOTON_HELDLIGHT_CALL_MAIN.matcher(working);
        if (mMain.find()) {
            // int(x + 0.5) rounds a non-negative normalised value to the nearest integer, because
            // GLSL int() truncates. Example: 7.6 becomes int(8.1) = 8.
            String repl =
                    "get_handheld_light_color(heldItemId,"
                    + " int(td_normHeld(float(heldBlockLightValue)) + 0.5)) /* td_patched: photon_held */";
            working = working.substring(0, mMain.start()) + repl + working.substring(mMain.end());
            any = true;
        }
        Matcher mOff = PHOTON_HELDLIGHT_CALL_OFF.matcher(working);
        if (mOff.find()) {
            String repl =
                    "get_handheld_light_color(heldItemId2,"
                    + " int(td_normHeld(float(heldBlockLightValue2)) + 0.5)) /* td_patched: photon_held */";
            working = working.substring(0, mOff.start()) + repl + working.substring(mOff.end());
            any = true;
        }
        if (!any) return source;
        logOnce("photon:held:v1",
                () -> LOGGER.info("[TDCompat] Photon (v1.x) held-light values normalized"
                        + " (Rail B active)"));
        return working;
    }

    /*
     * Scales the atmosphere addend of the sky by the outdoor factor.
     */
    private static String patchPhotonSky(String source) {
        Matcher m = PHOTON_SKY_ATMOSPHERE_ADD.matcher(source);
        if (!m.find()) return source;
        // Only the atmosphere addend is scaled. Whatever sky held before this line is left as it
        // was.
        String repl =
                "sky += atmosphere * td_outdoorMul();"
                + " " + PATCH_MARKER_PREFIX + " photon_sky";
        String patched = source.substring(0, m.start()) + repl + source.substring(m.end());
        logOnce("photon:sky:v1",
                () -> LOGGER.info("[TDCompat] Photon (v1.x) sky atmosphere addend patched"
                        + " (Rail B active)"));
        return patched;
    }

    /*
     * Wraps the analytic fog's ambient and direct scattering terms in the outdoor factor.
     */
    private static String patchPhotonAnalyticFog(String source) {
        String working = source;
        boolean any = false;

        Matcher mAmb = PHOTON_ANALYTIC_AMBIENT.matcher(working);
        if (mAmb.find()) {
            // Wraps the original ambient term in parentheses, multiplies it by td_outdoorMul(),
            // then restores the semicolon that lay outside group 2.
            String repl =
                    mAmb.group(1) + "td_outdoorMul() * (" + mAmb.group(2)
                    + "); " + PATCH_MARKER_PREFIX + " photon_fog_ambient";
            working = working.substring(0, mAmb.start()) + repl + working.substring(mAmb.end());
            any = true;
        }
        Matcher mDir = PHOTON_ANALYTIC_DIRECT.matcher(working);
        if (mDir.find()) {
            // Same wrapping for the direct term, whose captured text may span several lines.
            String repl =
                    mDir.group(1) + "td_outdoorMul() * (" + mDir.group(2)
                    + "); " + PATCH_MARKER_PREFIX + " photon_fog_direct";
            working = working.substring(0, mDir.start()) + repl + working.substring(mDir.end());
            any = true;
        }
        if (!any) return source;
        logOnce("photon:fog:analytic:v1",
                () -> LOGGER.info("[TDCompat] Photon (v1.x) analytic fog scattering patched"
                        + " (Rail B active)"));
        return working;
    }

    /*
     * Wraps the raymarched fog/VL ambient and direct scattering terms in the outdoor factor.
     */
    private static String patchPhotonRaymarchFog(String source) {
        String working = source;
        boolean any = false;

        Matcher mAmb = PHOTON_RAYMARCH_AMBIENT.matcher(working);
        if (mAmb.find()) {
            // The parentheses keep the vec2 product intact, so the factor multiplies the whole
            // ambient term.
            String repl =
                    mAmb.group(1) + "td_outdoorMul() * (" + mAmb.group(2)
                    + "); " + PATCH_MARKER_PREFIX + " photon_vl_ambient";
            working = working.substring(0, mAmb.start()) + repl + working.substring(mAmb.end());
            any = true;
        }
        Matcher mDir = PHOTON_RAYMARCH_DIRECT.matcher(working);
        if (mDir.find()) {
            // Same wrapping for the raymarched direct term, including its rain factor.
            String repl =
                    mDir.group(1) + "td_outdoorMul() * (" + mDir.group(2)
                    + "); " + PATCH_MARKER_PREFIX + " photon_vl_direct";
            working = working.substring(0, mDir.start()) + repl + working.substring(mDir.end());
            any = true;
        }
        if (!any) return source;
        logOnce("photon:fog:raymarch:v1",
                () -> LOGGER.info("[TDCompat] Photon (v1.x) raymarched fog/VL scattering patched"
                        + " (Rail B active)"));
        return working;
    }

    /*
     * Keeps the alpha premultiply, then mixes the rgb toward a small premultiplied floor as the
     * outdoor factor drops.
     */
    private static String patchPhotonWeather(String source) {
        Matcher m = PHOTON_WEATHER_PREMUL.matcher(source);
        if (!m.find()) return source;
        // mix(a, b, t) is a*(1-t) + b*t. Example: with alpha 0.5 and td_outdoorMul() 0.25, rgb
        // becomes 0.0025*0.75 + rgb*0.25. At td_outdoorMul() 0 it is the floor 0.005*alpha; at 1
        // it is the premultiplied colour unchanged.
        String replacement =
                "frag_color.rgb *= frag_color.a;"
                        + " frag_color.rgb = mix(vec3(0.005) * frag_color.a, frag_color.rgb,"
                        + " td_outdoorMul()); " + PATCH_MARKER_PREFIX + " photon_weather";
        String patched = source.substring(0, m.start()) + replacement + source.substring(m.end());
        logOnce("photon:weather:v1",
                () -> LOGGER.info("[TDCompat] Photon (v1.x) weather rgb floored"
                        + " (Rail B active)"));
        return patched;
    }

    /*
     * Sildur's: each site is patched independently and logged once when it matches.
     */
    private static String patchSildursRecombine(String source) {
        String working = source;
        boolean any = false;

        // Each Sildur's matcher runs on the current working text and logs its own key once, so the
        // log shows which sites matched.
        Matcher mLc = SILDURS_LIGHTC_MAIN.matcher(working);
        if (mLc.find()) {
            // td_outdoorMul() is appended to the original product, whose other factors stay
            // exactly as they were.
            String repl =
                    "vec3 LightC = mix(sunlight,moonlight,moonVisibility)"
                    + " * (1.0-rainStrength*0.99) * td_outdoorMul();"
                    + " " + PATCH_MARKER_PREFIX + " sildurs_lightc";
            working = working.substring(0, mLc.start()) + repl + working.substring(mLc.end());
            any = true;
            logOnce("sildurs:lightc:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: LightC main patched (Rail B active)"));
        }
        Matcher mAmb = SILDURS_AMB1.matcher(working);
        if (mAmb.find()) {
            String repl =
                    "vec3 amb1 = (sun_ambient*visibility.x + moon_ambient*visibility.y)"
                    + " * SkyL2 * (0.03*0.65+tr*0.17*0.65) * td_outdoorMul();"
                    + " " + PATCH_MARKER_PREFIX + " sildurs_amb1";
            working = working.substring(0, mAmb.start()) + repl + working.substring(mAmb.end());
            any = true;
            logOnce("sildurs:amb1:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: amb1 (composite) patched"
                            + " (Rail B active)"));
        }
        Matcher mLcW = SILDURS_LIGHTC_WATER.matcher(working);
        if (mLcW.find()) {
            String repl =
                    "LightC = mix(waterC,waterC*0.0125,moonVisibility)"
                    + " * (1.0-rainStrength*0.99) * td_outdoorMul();"
                    + " " + PATCH_MARKER_PREFIX + " sildurs_lightc_water";
            working = working.substring(0, mLcW.start()) + repl + working.substring(mLcW.end());
            any = true;
            logOnce("sildurs:lightc_water:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: LightC water patched"
                            + " (Rail B active)"));
        }
        // ambientC floor: the 6/16 offset takes the cave factor, and the result fades toward
        // the outdoor factor as skyL rises.
        Matcher mFlr = SILDURS_AMBIENTC_FLOOR.matcher(working);
        if (mFlr.find()) {
            // Example with td_caveMul() 1 and td_outdoorMul() 0.2: at skyL 0 the value is
            // min(0.375, 0.5625) * 1 = 0.375; at skyL 1 it is 0.5625 * 0.2 = 0.1125. The outer
            // parentheses keep the product whole inside whatever expression surrounded the
            // original min().
            String repl =
                    "(min(skyL+(6/16.)*td_caveMul(),9/16.)"
                    + " * mix(1.0, td_outdoorMul(), clamp(skyL, 0.0, 1.0)))"
                    + " /* td_patched: sildurs_minfloor */";
            working = working.substring(0, mFlr.start()) + repl + working.substring(mFlr.end());
            any = true;
            logOnce("sildurs:minfloor:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: ambientC min-floor patched"
                            + " (Rail B active)"));
        }
        Matcher mAmbG = SILDURS_AMB1_GBUFFER.matcher(working);
        if (mAmbG.find()) {
            String repl =
                    "vec3 amb1 = (sun_ambient*visibility.x + moon_ambient*visibility.y)"
                    + " * SkyL2 * (0.03+tr*0.17) * 0.65 * td_outdoorMul();"
                    + " " + PATCH_MARKER_PREFIX + " sildurs_amb1_gbuf";
            working = working.substring(0, mAmbG.start()) + repl + working.substring(mAmbG.end());
            any = true;
            logOnce("sildurs:amb1_gbuf:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: amb1 (gbuffer) patched"
                            + " (Rail B active)"));
        }
        Matcher mFs = SILDURS_FINAL_SUNLIGHT.matcher(working);
        if (mFs.find()) {
            String repl =
                    "finalSunlight = sunlight*0.9 * td_outdoorMul();"
                    + " " + PATCH_MARKER_PREFIX + " sildurs_finalsun";
            working = working.substring(0, mFs.start()) + repl + working.substring(mFs.end());
            any = true;
            logOnce("sildurs:finalsun:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: finalSunlight patched"
                            + " (Rail B active)"));
        }
        // gbuffers_water: only the sky and moon ambient terms are scaled; emissive light and
        // wminlight are added unscaled.
        Matcher mWa = SILDURS_WATER_AMBIENT.matcher(working);
        if (mWa.find()) {
            // Example: with td_outdoorMul() 0, only emissiveLightC + wminlight remain in
            // ambientNdotL.rgb.
            String repl =
                    "ambientNdotL.rgb = (ambientC*SkyL2*0.3 + moonC)"
                    + " * td_outdoorMul() + emissiveLightC + wminlight;"
                    + " " + PATCH_MARKER_PREFIX + " sildurs_water_ambient";
            working = working.substring(0, mWa.start()) + repl + working.substring(mWa.end());
            any = true;
            logOnce("sildurs:water_ambient:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: gbuffers_water ambientNdotL"
                            + " patched (Rail B active)"));
        }
        Matcher mGs = SILDURS_WATER_GETSUNLIGHT.matcher(working);
        if (mGs.find()) {
            // Also multiplies by skyL, which the original assignment did not include, so water
            // sunlight fades as the sky light level drops.
            String repl =
                    "getSunlight = sunlight * td_outdoorMul() * skyL;"
                    + " " + PATCH_MARKER_PREFIX + " sildurs_water_sun";
            working = working.substring(0, mGs.start()) + repl + working.substring(mGs.end());
            any = true;
            logOnce("sildurs:water_sun:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: gbuffers_water getSunlight"
                            + " patched (Rail B active)"));
        }
        // Only the non-night-vision branch of the ternary is scaled.
        Matcher mWmin = SILDURS_WMINLIGHT.matcher(working);
        if (mWmin.find()) {
            // GLSL's conditional operator binds more loosely than '*', so the appended factor
            // applies only to 0.00008.
            String repl =
                    "float wminlight = (nightVision > 0.01)?"
                    + " 0.075: 0.00008 * td_outdoorMul();"
                    + " " + PATCH_MARKER_PREFIX + " sildurs_wminlight";
            working = working.substring(0, mWmin.start()) + repl + working.substring(mWmin.end());
            any = true;
            logOnce("sildurs:wminlight:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: wminlight patched"
                            + " (Rail B active)"));
        }
        // Every water reflection mix is rewritten, not just the first.
        Matcher mRefl = SILDURS_WATER_REFL_MIX.matcher(working);
        // The first find only tests whether there is a match. reset rewinds the matcher; without
        // it the loop would start after the first occurrence and skip it.
        if (mRefl.find()) {
            StringBuilder sb = new StringBuilder(working.length() + 128);
            int last = 0;
            mRefl.reset();
            while (mRefl.find()) {
                // Copies the text between the previous match and this one. last then marks where
                // the next copy, or the final tail copy, starts.
                sb.append(working, last, mRefl.start());
                sb.append("c = mix(c, reflection.rgb * td_outdoorMul(), fresnel);"
                        + " /* td_patched: sildurs_water_refl */");
                last = mRefl.end();
            }
            sb.append(working, last, working.length());
            working = sb.toString();
            any = true;
            logOnce("sildurs:water_refl:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: water reflection mix patched"
                            + " (Rail B active)"));
        }
        Matcher mFog = SILDURS_FOGC.matcher(working);
        if (mFog.find()) {
            // Appends td_outdoorMul() to the whole fogC product. Only the first declaration is
            // rewritten.
            String repl =
                    "vec3 fogC = hr.rgb*(0.7+0.3*tmult)*(1.33-rainStrength*0.67)"
                    + " * td_outdoorMul(); " + PATCH_MARKER_PREFIX + " sildurs_fogc";
            working = working.substring(0, mFog.start()) + repl + working.substring(mFog.end());
            any = true;
            logOnce("sildurs:fogc:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: fogC patched (Rail B active)"));
        }
        // Chunk-border fog: every occurrence of the term is rewritten.
        Matcher mChunk = SILDURS_CHUNK_FOG.matcher(working);
        if (mChunk.find()) {
            StringBuilder sb = new StringBuilder(working.length() + 128);
            int last = 0;
            // Rewinds after the existence check so that the loop also sees the first occurrence.
            mChunk.reset();
            while (mChunk.find()) {
                sb.append(working, last, mChunk.start());
                sb.append("(hr.rgb*(1.0-rainStrength*0.25) * td_outdoorMul())"
                        + " /* td_patched: sildurs_chunkfog */");
                last = mChunk.end();
            }
            sb.append(working, last, working.length());
            working = sb.toString();
            any = true;
            logOnce("sildurs:chunkfog:v1",
                    () -> LOGGER.info("[TDCompat] Sildur's: chunk-border fog patched"
                            + " (Rail B active)"));
        }
        // The input reference is returned only when every site missed. The summary key logs once
        // after any match.
        if (!any) return source;
        logOnce("sildurs:recombine:v1",
                () -> LOGGER.info("[TDCompat] Sildur's (v1.x) recombine sites patched"
                        + " (Rail B active)"));
        return working;
    }

    /*
     * Normalises both held block-light values inside Sildur's max().
     */
    private static String patchSildursHeldLight(String source) {
        Matcher m = SILDURS_HELDLIGHT.matcher(source);
        if (!m.find()) return source;
        // Only the first max() of the two held values is rewritten.
        String repl =
                "max(td_normHeld(float(heldBlockLightValue)), "
                + "td_normHeld(float(heldBlockLightValue2))) /* td_patched:"
                + " sildurs_held */";
        String patched = source.substring(0, m.start()) + repl + source.substring(m.end());
        logOnce("sildurs:held:v1",
                () -> LOGGER.info("[TDCompat] Sildur's (v1.x) held-light values normalized"
                        + " (Rail B active)"));
        return patched;
    }

    /*
     * Blends every eye-adaptation term toward 1.0 by td_eyeAdaptMix of the smoothed eye
     * brightness.
     */
    private static String patchSildursExposure(String source) {
        Matcher m = SILDURS_EYEADAPT.matcher(source);
        if (!m.find()) return source;
        StringBuilder sb = new StringBuilder(source.length() + 128);
        int last = 0;
        // reset is needed because the find above has already consumed the first match.
        m.reset();
        while (m.find()) {
            sb.append(source, last, m.start());
            // mix(1.0, x, t) gives 1.0 at t 0, removing the adaptation, and the original
            // pow(eyeAdapt, 0.88) at t 1. eyeBrightnessSmooth.y is divided by 255.0 to form the
            // argument passed to td_eyeAdaptMix.
            sb.append("mix(1.0, pow(eyeAdapt, 0.88),"
                    + " td_eyeAdaptMix(float(eyeBrightnessSmooth.y)/255.0))"
                    + " /* td_patched: sildurs_exposure */");
            last = m.end();
        }
        sb.append(source, last, source.length());
        logOnce("sildurs:exposure:v1",
                () -> LOGGER.info("[TDCompat] Sildur's (v1.x) eye-adaptation suppressed for"
                        + " outdoor TD-darkened pixels (Rail B active)"));
        return sb.toString();
    }

    /**
     * Runs emit at most once per key. The unsynchronized contains check quickly skips keys already
     * seen. Inside the lock, add is the real test: it returns true only for a new key, so two
     * threads racing on the same key emit just once.
     */
    private static void logOnce(String key, Runnable emit) {
        if (TdConfig.debugLogging() || !LOGGED.contains(key)) {
            synchronized (LOGGED) {
                if (LOGGED.add(key)) {
                    emit.run();
                }
            }
        }
    }
}
