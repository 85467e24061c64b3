/*
 * Caches Copycats kinetic render-data keys so that repeated model lookups for the same material,
 * part and axis reuse one key object. On the first Copycats partial-model enum it sees, get binds
 * the Copycats API by reflection into an Api. It then identifies the part, reads the entity's
 * material and serves a key from a 512-slot direct-mapped cache, building one on a miss. A null
 * result tells the caller to keep its original lookup. Axis-only model states are built once per
 * axis, and axisHash returns their stored hash. beginFrame logs statistics in five-second windows,
 * and clear wipes the cache and the counters.
 */
package org.quatelor.stellarcreateoptimization.client.copycat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class CopycatKineticModelKeys {
    private static final String ROOT = "com.copycatsplus.copycats.";
    private static final String MODELS = ROOT + "CCCopycatPartialModels";
    private static final String KINETIC = ROOT + "foundation.copycat.model.kinetic.";
    private static final String STORAGE = ROOT + "foundation.copycat.multistate.MaterialItemStorage";
    /**
     * The length must stay a power of two, because the slot index is masked with KEYS.length - 1
     * to give 0..511.
     */
    private static final Entry[] KEYS = new Entry[512];
    // Axis-only model states, one per axis; their hash is served by axisHash.
    private static final Projection[] AXES = new Projection[3];

    private static Api api;
    /**
     * Set by any API failure in get. clear does not reset it, so lookups stay on the original path
     * from then on.
     */
    private static boolean unavailable;
    /**
     * Counts occupied slots. It rises only when an empty slot is filled, so it never exceeds 512.
     */
    private static int size;
    private static boolean counting = true;
    private static int diagnosticWindows;
    private static long diagnosticStart;
    private static long queries;
    private static long hits;
    private static long misses;
    private static long replacements;
    private static long unsupported;
    private static long missingMaterial;
    private static long apiFailures;

    private CopycatKineticModelKeys() {
    }

    public static Object get(Object model, Object entity, String property) {
        // Returning here, before counting, leaves the caller on its original lookup without
        // touching the statistics.
        if (!RenderSystem.isOnRenderThread() || !StellarClientConfig.copycatKineticVbo().enabled()) {
            return null;
        }
        if (counting) {
            queries++;
        }
        if (unavailable || model == null || !(entity instanceof KineticBlockEntity kinetic)
            || kinetic.isVirtual() || kinetic.getLevel() == null
            || kinetic.getLevel() != Minecraft.getInstance().level) {
            return unsupported();
        }

        try {
            Api binding = api;
            if (binding == null) {
                // An unrelated first model leaves the Api unbound, so a later call can still bind
                // it.
                if (!model.getClass().getName().equals(MODELS)) {
                    return unsupported();
                }
                api = binding = new Api(model.getClass());
            }

            // The enum constants are compared by identity: 0 is the shaft, 1 the cogwheel and 2
            // the large cogwheel.
            int part = model == binding.shaft ? 0
                : model == binding.cog ? 1 : model == binding.largeCog ? 2 : -1;
            if (part < 0) {
                return unsupported();
            }

            BlockState material;
            // A null property means a plain copycat shaft entity, which is read directly.
            // Otherwise the entity must be a copycat cogwheel whose storage item is named by
            // property: "shaft" for part 0, "cogwheel" for parts 1 and 2.
            boolean standalone = property == null;
            if (standalone) {
                if (part != 0 || entity.getClass() != binding.shaftEntity) {
                    return unsupported();
                }
                material = (BlockState) binding.shaftMaterial.invokeExact(entity);
            } else {
                if (entity.getClass() != binding.cogEntity
                    || !(part == 0 ? "shaft" : "cogwheel").equals(property)) {
                    return unsupported();
                }
                Object storage = binding.getStorage.invokeExact(entity);
                if (storage == null) {
                    return missingMaterial();
                }
                // An unexpected class, including a subclass, is counted as unsupported instead of
                // being passed to the bound handles.
                if (storage.getClass() != binding.storageType) {
                    return unsupported();
                }
                Object item = binding.getItem.invokeExact(storage, property);
                if (item == null) {
                    return missingMaterial();
                }
                if (item.getClass() != binding.itemType) {
                    return unsupported();
                }
                material = (BlockState) binding.itemMaterial.invokeExact(item);
            }
            if (material == null) {
                return missingMaterial();
            }

            BlockState state = kinetic.getBlockState();
            Block block = state.getBlock();
            // The shaft part of a cogwheel entity (part 0 with a property) accepts either cogwheel
            // block. Every other case needs exactly one block.
            if (standalone ? block != binding.shaftBlock
                : (part == 1 ? block != binding.cogBlock
                    : part == 2 ? block != binding.largeCogBlock
                    : block != binding.cogBlock && block != binding.largeCogBlock)) {
                return unsupported();
            }
            Property<?>[] properties = (Property<?>[]) binding.properties.invokeExact(model);
            // Only models whose sole property is AXIS are cached, which is what lets one
            // projection per axis stand in for every state on that axis.
            if (properties == null || properties.length != 1 || properties[0] != BlockStateProperties.AXIS
                || !state.hasProperty(BlockStateProperties.AXIS)) {
                return unsupported();
            }

            Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
            // variant runs 0..8. For example, the large cogwheel (part 2) on axis Z (ordinal 2)
            // gives 2 * 3 + 2 = 8.
            int variant = part * 3 + axis.ordinal();
            // Direct-mapped slot keyed by material identity and part/axis variant.
            int hash = System.identityHashCode(material) * 0x9E3779B9 + variant * 0x85EBCA6B;
            // Folding the high 16 bits down before masking lets them affect the slot. A collision
            // overwrites whatever the slot held.
            int slot = (hash ^ (hash >>> 16)) & (KEYS.length - 1);
            Entry entry = KEYS[slot];
            // A hit needs the same material object and the same variant, so equal but distinct
            // BlockState instances miss.
            if (entry != null && entry.variant == variant && entry.material == material) {
                if (counting) {
                    hits++;
                }
                return entry.key;
            }

            // The projection for an axis is built from the first state seen on that axis. Its hash
            // is taken before it is stored in AXES, so that hashCode call falls through to the
            // original computation in axisHash.
            Projection projection = AXES[axis.ordinal()];
            if (projection == null) {
                Object value = binding.newState.invokeExact(state, properties);
                projection = new Projection(value, value.hashCode());
                AXES[axis.ordinal()] = projection;
            }
            Object key = binding.newKey.invokeExact(model, projection.state, material);
            KEYS[slot] = new Entry(variant, material, key);
            // A non-null entry held a different key in the same slot. In that case size stays the
            // same and the miss also counts as a replacement.
            if (entry == null) {
                size++;
            }
            if (counting) {
                misses++;
                if (entry != null) {
                    replacements++;
                }
            }
            return key;
        } catch (Throwable failure) {
            // Errors other than LinkageError propagate. Any other throwable disables the cache for
            // good and empties it, and null keeps the caller on the original lookup.
            if (failure instanceof Error error && !(error instanceof LinkageError)) {
                throw error;
            }
            unavailable = true;
            Arrays.fill(KEYS, null);
            size = 0;
            if (counting) {
                apiFailures++;
            }
            StellarCreateOptimization.LOGGER.warn(
                "Copycats model-key API failed; retaining original model lookups", failure);
            return null;
        }
    }

    /**
     * Matches the three cached projections by identity and returns the hash stored when each was
     * created. Any other state gets the original hash of backingMap.
     */
    public static int axisHash(Object state, Object backingMap, Operation<Integer> original) {
        Projection x = AXES[0];
        Projection y = AXES[1];
        Projection z = AXES[2];
        if (x != null && state == x.state) return x.hash;
        if (y != null && state == y.state) return y.hash;
        if (z != null && state == z.state) return z.hash;
        return original.call(backingMap);
    }

    public static void beginFrame() {
        StellarClientConfig.CopycatKineticVboSettings settings = StellarClientConfig.copycatKineticVbo();
        if (!settings.enabled()) {
            if (size != 0 || queries != 0L) clear();
            counting = false;
            return;
        }
        // Without diagnostics, counting stays on only until six log lines have been written since
        // the last clear.
        counting = settings.diagnostics() || diagnosticWindows < 6;
        if (!counting || queries == 0L) return;
        long now = System.nanoTime();
        // The window starts at the first frame that has queries. A line is logged on the first
        // frame after 5_000_000_000 ns (five seconds), and only the counters reset, not the cache.
        if (diagnosticStart == 0L) diagnosticStart = now;
        if (now - diagnosticStart < 5_000_000_000L) return;
        StellarCreateOptimization.LOGGER.info(
            "Copycats model keys: queries={}, hits={}, misses={}, replacements={}, "
                + "entries={}/512, unsupported={}, missingMaterial={}, apiFailures={}",
            queries, hits, misses, replacements, size, unsupported, missingMaterial, apiFailures);
        queries = hits = misses = replacements = unsupported = missingMaterial = apiFailures = 0L;
        diagnosticStart = now;
        diagnosticWindows++;
    }

    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            // Called off the render thread, the clear is queued onto it, since get reads and
            // writes the cache only there.
            RenderSystem.recordRenderCall(CopycatKineticModelKeys::clear);
            return;
        }
        Arrays.fill(KEYS, null);
        size = 0;
        queries = hits = misses = replacements = unsupported = missingMaterial = apiFailures = 0L;
        diagnosticStart = 0L;
        diagnosticWindows = 0;
        counting = true;
    }

    private static Object unsupported() {
        if (counting) unsupported++;
        return null;
    }

    private static Object missingMaterial() {
        if (counting) missingMaterial++;
        return null;
    }

    /**
     * The variant and material object are compared on lookup, and key is what a hit returns.
     */
    private record Entry(int variant, BlockState material, Object key) {
    }

    private record Projection(Object state, int hash) {
    }

    private static final class Api {
        final Object shaft;
        final Object cog;
        final Object largeCog;
        final Class<?> shaftEntity;
        final Class<?> cogEntity;
        final Class<?> storageType;
        final Class<?> itemType;
        final Block shaftBlock;
        final Block cogBlock;
        final Block largeCogBlock;
        final MethodHandle properties;
        final MethodHandle shaftMaterial;
        final MethodHandle getStorage;
        final MethodHandle getItem;
        final MethodHandle itemMaterial;
        final MethodHandle newState;
        final MethodHandle newKey;

        /**
         * Any exception here is thrown inside get's try, which sets unavailable.
         */
        Api(Class<?> models) throws ReflectiveOperationException {
            ClassLoader loader = models.getClassLoader();
            // Classes are loaded from the models' own class loader without being initialised.
            Class<?> partial = Class.forName(KINETIC + "ICopycatPartialModel", false, loader);
            Class<?> state = Class.forName(KINETIC + "PartialModelState", false, loader);
            Class<?> key = Class.forName(KINETIC + "KineticCopycatRenderData", false, loader);
            shaftEntity = Class.forName(ROOT + "content.copycat.shaft.CopycatShaftBlockEntity", false, loader);
            cogEntity = Class.forName(ROOT + "content.copycat.cogwheel.CopycatCogWheelBlockEntity", false, loader);
            storageType = Class.forName(STORAGE, false, loader);
            itemType = Class.forName(STORAGE + "$MaterialItem", false, loader);
            shaft = models.getField("SHAFT").get(null);
            cog = models.getField("COGWHEEL").get(null);
            largeCog = models.getField("LARGE_COGWHEEL").get(null);
            // Each constant must be a plain instance of models itself, with no constant-specific
            // body, and the key type must be a record.
            if (!models.isEnum() || shaft.getClass() != models || cog.getClass() != models
                || largeCog.getClass() != models || !key.isRecord()) {
                throw new NoSuchMethodException("Unsupported Copycats model-key types");
            }
            shaftBlock = block("copycat_shaft", ROOT + "content.copycat.shaft.CopycatShaftBlock");
            cogBlock = block("copycat_cogwheel", ROOT + "content.copycat.cogwheel.CopycatCogWheelBlock");
            largeCogBlock = block("copycat_large_cogwheel", ROOT + "content.copycat.cogwheel.CopycatCogWheelBlock");
            // Each handle is retyped to Object-based signatures so that get can call invokeExact
            // with its Object values.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            properties = lookup.findVirtual(models, "getProperties",
                MethodType.methodType(Property[].class)).asType(MethodType.methodType(Property[].class, Object.class));
            shaftMaterial = lookup.findVirtual(shaftEntity, "getMaterial",
                MethodType.methodType(BlockState.class)).asType(MethodType.methodType(BlockState.class, Object.class));
            getStorage = lookup.findVirtual(cogEntity, "getMaterialItemStorage",
                MethodType.methodType(storageType)).asType(MethodType.methodType(Object.class, Object.class));
            getItem = lookup.findVirtual(storageType, "getMaterialItem", MethodType.methodType(itemType, String.class))
                .asType(MethodType.methodType(Object.class, Object.class, String.class));
            itemMaterial = lookup.findVirtual(itemType, "material", MethodType.methodType(BlockState.class))
                .asType(MethodType.methodType(BlockState.class, Object.class));
            // asFixedArity makes the trailing Property[] be passed as a single array even if the
            // method is varargs.
            newState = lookup.findStatic(state, "fromBlockState",
                MethodType.methodType(state, BlockState.class, Property[].class)).asFixedArity()
                .asType(MethodType.methodType(Object.class, BlockState.class, Property[].class));
            newKey = lookup.findConstructor(key,
                MethodType.methodType(void.class, partial, state, BlockState.class))
                .asType(MethodType.methodType(Object.class, Object.class, Object.class, BlockState.class));
        }

        private static Block block(String path, String className) throws NoSuchMethodException {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("copycats", path));
            // A mismatch throws, so construction of the whole Api fails.
            if (!block.getClass().getName().equals(className)) {
                throw new NoSuchMethodException("Unsupported Copycats block: " + path);
            }
            return block;
        }
    }
}
