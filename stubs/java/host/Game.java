// Stand-in host: does Forge's loading of the mod and runs a singleplayer game with Iris's uniforms, driven by typed lines.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.IdMapUniforms;
import net.irisshaders.iris.uniforms.IrisExclusiveUniforms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Game {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final Map<String, Item> ITEMS = Map.of(
            "torch", new BlockItem("Torch", new Block(14)),
            "lava_bucket", Items.f_42448_,
            "stick", new Item("Stick"));
    private static final Map<String, MobEffect> EFFECTS = Map.of(
            "night_vision", MobEffects.f_19611_,
            "darkness", MobEffects.DARKNESS);

    private final Path configDir;
    private final int permissionLevel;
    private final EventBus forgeBus = new EventBus();
    private final EventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final UniformHolder uniforms = new UniformHolder();
    private final Minecraft client = new Minecraft();
    private final ServerLevel overworld = new ServerLevel(new DimensionType(true, false));
    private final ServerPlayer serverPlayer = new ServerPlayer();

    private Game(Path gameDir, int permissionLevel) {
        this.configDir = gameDir.resolve("config");
        this.permissionLevel = permissionLevel;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].startsWith("--")) {
            System.err.println("usage: <game folder> [--mod ID]... [--permission LEVEL]");
            System.exit(2);
        }
        Set<String> otherMods = new HashSet<>();
        int permission = 4;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--mod")) otherMods.add(args[i + 1]);
            else if (args[i].equals("--permission")) permission = Integer.parseInt(args[i + 1]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        Game game = new Game(Path.of(args[0]), permission);
        game.loadMods(otherMods);
        game.startWorld();
        game.play(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Forge's part: the side, the mod list, the @Mod class, its event subscribers and its configs. */
    private void loadMods(Set<String> otherMods) throws Exception {
        // The side is fixed to the client here, whereas Forge takes it from the launch target.
        FMLEnvironment.dist = Dist.CLIENT;
        URL modsToml = Game.class.getClassLoader().getResource("META-INF/mods.toml");
        String modId;
        try (var in = modsToml.openStream()) {
            List<Config> mods = TomlFormat.instance().createParser().parse(new String(in.readAllBytes())).get("mods");
            modId = mods.get(0).get("modId");
        }
        // The mod list is the mod's own id plus the --mod names, whereas Forge builds it from the
        // mod files it finds.
        Set<String> loaded = new HashSet<>(otherMods);
        loaded.add(modId);
        ModList.setLoaded(loaded);

        String modClass = null;
        List<String> subscribers = new ArrayList<>();
        for (ClassNode node : modClasses(modsToml)) {
            if (node.visibleAnnotations == null) continue;
            for (AnnotationNode annotation : node.visibleAnnotations) {
                boolean ours = annotation.values != null && modId.equals(annotation.values.get(1));
                if (ours && annotation.desc.equals(MOD)) modClass = node.name.replace('/', '.');
                if (ours && annotation.desc.equals(SUBSCRIBER)) subscribers.add(node.name.replace('/', '.'));
            }
        }
        if (modClass == null) throw new IllegalStateException("no @Mod class for mod id " + modId);
        ClassLoader loader = Game.class.getClassLoader();
        ModLoadingContext.get().setActiveMod(modId);
        Class.forName(modClass, true, loader).getConstructor().newInstance();
        // Each subscriber goes on the game bus whatever its bus and side values say; Forge puts
        // one marked for the MOD bus on the mod's event bus and skips one meant for another side.
        for (String subscriber : subscribers) forgeBus.register(Class.forName(subscriber, true, loader));

        Files.createDirectories(configDir);
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.load(configDir);
            modBus.post(new ModConfigEvent.Loading(config));
        }
    }

    /** Reads every class file under the folder that holds the mod's META-INF, without loading it. */
    private static List<ClassNode> modClasses(URL modsToml) throws IOException, URISyntaxException {
        Path root = Path.of(modsToml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(file -> file.toString().endsWith(".class")).map(file -> {
                ClassNode node = new ClassNode();
                try {
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return node;
            }).toList();
        }
    }

    /** An integrated server with three levels at day time 0, the local player in the overworld, and Iris's uniforms. */
    private void startWorld() {
        MinecraftServer server = new MinecraftServer(List.of(overworld,
                new ServerLevel(new DimensionType(false, true)), new ServerLevel(new DimensionType(false, false))));
        client.integratedServer = server;
        client.f_91073_ = new ClientLevel(overworld.m_6042_());
        client.f_91074_ = new LocalPlayer();
        forgeBus.post(new RegisterCommandsEvent(dispatcher));
        CommonUniforms.addCommonUniforms(uniforms);
        IdMapUniforms.addIdMapUniforms(uniforms);
        IrisExclusiveUniforms.addIrisExclusiveUniforms(uniforms);
    }

    private void play(BufferedReader input) throws IOException {
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                if (line.startsWith("/")) command(line.substring(1));
                else if (words[0].equals("hold") && words.length == 3) hold(words[1], words[2]);
                else if (words[0].equals("effect") && words.length == 3) effect(words[1], Integer.parseInt(words[2]));
                else if (words[0].equals("shaders") && words.length > 1) shaders(Path.of(line.trim().substring(8).trim()));
                else if (words[0].equals("frame")) uniforms.poll().forEach((name, value) -> System.out.println(name + "=" + value));
                else if (words[0].equals("reload")) reload();
                else if (words[0].equals("connect")) connect();
                else if (!line.isBlank()) System.out.println("[ERROR] unknown input: " + line);
            } catch (CommandSyntaxException | IllegalArgumentException e) {
                System.out.println("[ERROR] " + e.getMessage());
            }
            // The server's time update reaches the client.
            if (client.integratedServer != null) client.f_91073_.setDayTime(overworld.m_46468_());
        }
    }

    private void command(String command) throws CommandSyntaxException {
        if (client.integratedServer == null) throw new CommandSyntaxException("commands run on the remote server");
        CommandSourceStack source = new CommandSourceStack(client.integratedServer, serverPlayer, permissionLevel,
                message -> System.out.println("[CHAT] " + message.getString()));
        dispatcher.execute(command, source);
    }

    private void hold(String hand, String itemName) {
        InteractionHand interactionHand = switch (hand) {
            case "main" -> InteractionHand.MAIN_HAND;
            case "off" -> InteractionHand.OFF_HAND;
            default -> throw new IllegalArgumentException("no hand " + hand);
        };
        Item item = ITEMS.get(itemName);
        if (item == null && !itemName.equals("air")) throw new IllegalArgumentException("no item " + itemName);
        ItemStack stack = item == null ? ItemStack.EMPTY : new ItemStack(item, 1);
        serverPlayer.setItemInHand(interactionHand, stack);
        client.f_91074_.setItemInHand(interactionHand, stack);
    }

    private void effect(String name, int ticks) {
        MobEffect effect = EFFECTS.get(name);
        if (effect == null) throw new IllegalArgumentException("no effect " + name);
        serverPlayer.addEffect(new MobEffectInstance(effect, ticks));
        client.f_91074_.addEffect(new MobEffectInstance(effect, ticks));
    }

    /** Iris preprocessing each source file of a shader pack folder, or one file. */
    private void shaders(Path path) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(path)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            System.out.println("=== " + file);
            // The stub JcppProcessor returns its argument, so each file prints as written, without
            // the macro expansion and #if handling of Iris's C preprocessor.
            System.out.println(JcppProcessor.glslPreprocessSource(Files.readString(file)));
        }
    }

    private void reload() {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.load(configDir);
            // Forge posts Reloading when its file watcher sees a config file change; here the
            // typed reload line stands in for that watcher.
            modBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    /** The client leaves the singleplayer world and joins a remote server. */
    private void connect() {
        client.integratedServer = null;
        client.currentServer = new ServerData();
        System.out.println("[CHAT] joined remote server");
    }
}
