package com.pribezo.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pribezo.PribeZo;
import com.pribezo.compat.HeldLightTable;
import com.pribezo.compat.TdState;
import com.pribezo.config.TdConfig;
import com.pribezo.glsl.TdShaderPatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Dev commands (permission level 2):
 *   /tdc day      — set all server levels to noon
 *   /tdc fullmoon — set all server levels to full moon midnight
 *   /tdc newmoon  — set all server levels to new moon midnight
 *   /tdc debug    — chat report of active profile, config values, sky/darkness factors, held items
 *   /tdc d        — alias for debug
 */
@Mod.EventBusSubscriber(modid = PribeZo.MODID)
public final class TdCommand {

    /**
     * Day times in ticks; one day is 24000 ticks.
     */
    private static final long NOON = 6000L;
    private static final long FULL_MOON_MIDNIGHT = 18000L;
    /**
     * 114000 = 4 * 24000 + 18000, midnight on the fifth day, since the moon phase repeats every
     * eight days.
     */
    private static final long NEW_MOON_MIDNIGHT = 114000L;

    private TdCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("tdc")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("day").executes(ctx -> setTime(ctx.getSource(), NOON, "day (noon)")))
                .then(Commands.m_82127_("fullmoon")
                        .executes(ctx -> setTime(ctx.getSource(), FULL_MOON_MIDNIGHT, "full moon midnight")))
                .then(Commands.m_82127_("newmoon")
                        .executes(ctx -> setTime(ctx.getSource(), NEW_MOON_MIDNIGHT, "new moon midnight")))
                .then(Commands.m_82127_("debug").executes(ctx -> showDebug(ctx.getSource())))
                .then(Commands.m_82127_("d").executes(ctx -> showDebug(ctx.getSource()))));
    }

    private static int setTime(CommandSourceStack source, long dayTime, String label) {
        // Every level the server holds gets the same time, so all dimensions stay in step.
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            level.m_8615_(dayTime);
        }
        source.m_288197_(() -> Component.m_237113_("[TDCompat] time -> " + label).m_130940_(ChatFormatting.AQUA),
                true);
        return 1;
    }

    /**
     * The held-item lines need a player, so the player lookup may fail the command with
     * CommandSyntaxException.
     */
    private static int showDebug(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();

        TdShaderPatcher.Profile profile = TdShaderPatcher.activeProfile();
        // These TdState values come from the client instance running this code, not from the
        // server level; a dedicated server has no client classes, so it reports them as inactive.
        boolean client = FMLEnvironment.dist == Dist.CLIENT;
        boolean enabled = client && TdState.isActive();
        float sky = client ? TdState.skyFactor() : 0f;
        float dark = client ? TdState.darknessFactor() : 0f;

        boolean stdz = TdConfig.heldStandardize();
        float floor = TdConfig.heldFloor();
        float ceil = TdConfig.heldCeiling();
        float gamma = TdConfig.heldGamma();

        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        int rawMain = rawHeldLight(main);
        int rawOff = rawHeldLight(off);
        float normMain = normalize(rawMain, stdz, floor, ceil, gamma);
        float normOff = normalize(rawOff, stdz, floor, ceil, gamma);

        send(source, "[TDCompat] profile=" + profile + "  td_enabled=" + enabled, ChatFormatting.AQUA);
        send(source, String.format("  sky=%.3f  darknessFactor=%.3f", sky, dark), ChatFormatting.GRAY);
        send(source, String.format("  heldLight: standardize=%s floor=%.2f ceil=%.2f gamma=%.2f",
                stdz, floor, ceil, gamma), ChatFormatting.GRAY);
        send(source, formatHand("MAIN", main, rawMain, normMain), ChatFormatting.WHITE);
        send(source, formatHand("OFF ", off, rawOff, normOff), ChatFormatting.WHITE);
        return 1;
    }

    /** Held-light emission from the shared HeldLightTable lookup. */
    private static int rawHeldLight(ItemStack stack) {
        return HeldLightTable.emissionFor(stack);
    }

    /** With standardize on, maps 1..15 through a gamma curve into floor..ceil; otherwise returns the raw level. */
    private static float normalize(int v, boolean stdz, float floor, float ceil, float gamma) {
        // Zero or negative levels stay 0 even when the floor is above 0, so empty hands never show
        // light.
        if (v <= 0) return 0f;
        if (!stdz) return v;
        // Example: floor 4, ceil 14, gamma 1, v 15 gives t 1 and 14; v 0 never gets here.
        float t = (float) Math.pow(v / 15.0f, gamma);
        return floor + (ceil - floor) * t;
    }

    private static String formatHand(String label, ItemStack stack, int raw, float norm) {
        String name = stack.m_41619_() ? "(empty)" : stack.m_41786_().getString();
        // Rough light-reach estimates in blocks.
        float bsl = norm * 0.5f;
        float cr = Math.max(0f, norm - 6f);
        return String.format("  %s: %s | raw=%d norm=%.2f | BSL~%.1fb CR~%.1fb",
                label, name, raw, norm, bsl, cr);
    }

    private static void send(CommandSourceStack source, String text, ChatFormatting color) {
        // Debug lines pass false where setTime passes true, so only the time change takes the
        // other path.
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(color), false);
    }
}
