// Host example: plays NeoForge's loader for one side, far enough to start the mod outside the game.
package org.quatelor.stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Usage: ExampleHost client|server [modId ...]. The mod's own classes and resources are read from the
 * class path entry that holds META-INF/neoforge.mods.toml; other mods present are answered from this
 * stand-in module (where their stand-in classes live).
 */
public final class ExampleHost {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !(args[0].equals("client") || args[0].equals("server"))) {
            System.err.println("usage: ExampleHost client|server [modId ...]");
            System.exit(2);
        }
        FMLEnvironment.dist = args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Path modRoot = rootOf(loader.getResource(MODS_TOML).toURI().getPath(), MODS_TOML);
        Path stubRoot = Path.of(ExampleHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());

        UnmodifiableConfig modsToml = new TomlParser().parse(Files.readString(modRoot.resolve(MODS_TOML)));
        // Only the first [[mods]] entry is read, so a file declaring several mods starts just the
        // first.
        Config mod = ((List<Config>) modsToml.get("mods")).get(0);
        String modId = mod.get("modId");
        Map<String, Path> present = new LinkedHashMap<>();
        present.put(modId, modRoot);
        // These ids, and any named after the side argument, count as loaded whether or not those
        // mods exist, so presence checks against them pass.
        for (String always : List.of("minecraft", "neoforge", "create", "ponder", "flywheel")) {
            present.put(always, stubRoot);
        }
        Arrays.stream(args).skip(1).forEach(id -> present.put(id, stubRoot));
        LoadingModList.of(present);
        System.out.println("== " + modId + " on " + FMLEnvironment.dist + ", mods present: " + present.keySet());

        for (Config mixins : (List<Config>) modsToml.get("mixins")) {
            runMixinConfig(loader, mixins.get("config"));
        }

        IEventBus modBus = BusBuilder.builder().build();
        IEventBus gameBus = BusBuilder.builder().build();
        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (String className : modClassNames(modRoot)) {
            ClassNode node = new ClassNode();
            try (InputStream in = Files.newInputStream(modRoot.resolve(className.replace('.', '/') + ".class"))) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            if (hasAnnotation(node, Mod.class)) {
                modClass = Class.forName(className, true, loader);
            } else if (hasAnnotation(node, EventBusSubscriber.class)) {
                subscribers.add(Class.forName(className, false, loader));
            }
        }

        System.out.println("== constructing " + modClass.getName());
        ModContainer container = new ModContainer(modId);
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);

        System.out.println("== event subscribers for " + FMLEnvironment.dist);
        for (Class<?> subscriber : subscribers) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            // Subscribers are filtered by side only; unlike NeoForge, the annotation's modid is
            // not compared with this mod's id.
            if (Arrays.asList(annotation.value()).contains(FMLEnvironment.dist)) {
                register(subscriber, modBus, gameBus);
            }
        }

        System.out.println("== configs");
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.CLIENT && FMLEnvironment.dist != Dist.CLIENT) {
                continue; // the loader reads client configs on the physical client only
            }
            Path file = Path.of("config", config.getFileName());
            ModConfigSpec spec = (ModConfigSpec) config.getSpec();
            // A missing file leaves the defaults and none is written, whereas NeoForge creates the
            // config file filled with defaults.
            if (Files.isRegularFile(file)) {
                UnmodifiableConfig values = new TomlParser().parse(Files.readString(file));
                spec.getValues().forEach((path, value) -> {
                    Object raw = values.get(path);
                    if (raw != null) {
                        value.set(raw);
                    }
                });
            }
            System.out.println("-- " + config.getType() + " config from " + (Files.isRegularFile(file) ? file : "defaults"));
            modBus.post(new ModConfigEvent.Loading(config));
            spec.getValues().forEach((path, value) -> System.out.println("   " + path + " = " + value.get()));
        }

        System.out.println("== world");
        StandInWorld.run(FMLEnvironment.dist, modBus, gameBus);
        System.out.println("== done");
    }

    private static void runMixinConfig(ClassLoader loader, String name) throws Exception {
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(name)) {
            json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String mixinPackage = json.get("package").getAsString();
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(json.get("plugin").getAsString(), true, loader)
                .getConstructor().newInstance();
        plugin.onLoad(mixinPackage);
        System.out.println("== mixins of " + name + " (plugin " + plugin.getClass().getSimpleName() + ")");
        // Mixins are never applied here: only the plugin's per-target decision is printed, so a
        // mixin that could not apply to its target still shows as applying.
        for (String list : List.of("mixins", "client", "server")) {
            JsonArray names = json.has(list) ? json.getAsJsonArray(list) : new JsonArray();
            boolean sideApplies = list.equals("mixins")
                    || list.equals("client") == (FMLEnvironment.dist == Dist.CLIENT);
            for (JsonElement element : names) {
                String mixin = mixinPackage + "." + element.getAsString();
                // As the loader does: the plugin is asked once per target; the mixin applies where it is accepted.
                String decision = !sideApplies ? "not on this side"
                        : mixinTargets(loader, mixin).stream().filter(target -> plugin.shouldApplyMixin(target, mixin))
                                .count() > 0 ? "applies" : "rejected by plugin";
                System.out.println("   [" + list + "] " + element.getAsString() + ": " + decision);
            }
        }
    }

    /** The targets of a mixin's @Mixin (value and targets), read from its class bytes, as dotted binary names. */
    private static List<String> mixinTargets(ClassLoader loader, String mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class)) && annotation.values != null) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    Object key = annotation.values.get(i);
                    if (key.equals("value") || key.equals("targets")) {
                        for (Object target : (List<?>) annotation.values.get(i + 1)) {
                            targets.add(target instanceof Type type ? type.getClassName()
                                    : ((String) target).replace('/', '.'));
                        }
                    }
                }
            }
        }
        return targets;
    }

    /** Each static @SubscribeEvent method goes to the bus of its event type, as the loader does. */
    private static void register(Class<?> subscriber, IEventBus modBus, IEventBus gameBus) {
        for (Method method : subscriber.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            boolean mod = IModBusEvent.class.isAssignableFrom(type);
            method.setAccessible(true);
            String name = subscriber.getSimpleName() + "." + method.getName();
            (mod ? modBus : gameBus).addListener(subscribe.priority(), subscribe.receiveCanceled(), type, event -> {
                System.out.println("   handler " + name + "(" + event.getClass().getSimpleName() + ")");
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    // The failure is printed and posting goes on to the next handler, whereas
                    // NeoForge's bus logs and rethrows a listener's exception.
                    System.out.println("   handler " + name + " failed: " + e.getCause());
                }
            });
            System.out.println("   " + name + "(" + type.getSimpleName() + ") on the " + (mod ? "mod" : "game") + " bus");
        }
    }

    private static boolean hasAnnotation(ClassNode node, Class<?> annotation) {
        String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        return node.visibleAnnotations != null
                && node.visibleAnnotations.stream().map((AnnotationNode a) -> a.desc).anyMatch(descriptor::equals);
    }

    private static List<String> modClassNames(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(p -> p.toString().endsWith(".class"))
                    .map(p -> root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", ""))
                    .sorted().toList();
        }
    }

    private static Path rootOf(String resourcePath, String resource) throws URISyntaxException {
        return Path.of(resourcePath.substring(0, resourcePath.length() - resource.length()));
    }
}
