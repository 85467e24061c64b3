/*
 * Exercises the persistent kinetic VBO cache's budget bookkeeping and internal structures, much of
 * it through reflection on private members. Before each test both the global render budget and the
 * cache start a frame. Afterwards every lease taken is closed and the cache's entries and pooled
 * instance arrays are cleared, so no test inherits budget used by another. External mesh leases
 * are checked for the one-pending-build gate, size limits and a close that frees its bytes once.
 * Packed instance buckets are checked for keeping pose, colour and light, and eviction for
 * least-recently-used order that spares entries used in the current frame.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache.MeshBudgetLease;

class PersistentKineticVboCacheTest {
    /**
     * The byte count of one mebibyte, used to express budgets.
     */
    private static final long MIB = 1024L * 1024L;
    /**
     * Each lease a test obtains is collected here so closeLeases can give its bytes back.
     */
    private final List<MeshBudgetLease> leases = new ArrayList<>();

    @BeforeEach
    void startFrame() {
        RenderResourceBudget.beginFrame();
        PersistentKineticVboCache.beginFrame();
    }

    @AfterEach
    void closeLeases() throws Throwable {
        // Leases are closed before the cache is cleared so that their bytes return to the budget.
        leases.forEach(MeshBudgetLease::close);
        // Removes entries that tests such as the makeRoom test insert straight into the map.
        callStatic(PersistentKineticVboCache.class, "clearEntries");
        // Pooled instance arrays hold budget leases; give them back so other tests start empty.
        callStatic(PersistentKineticVboCache.class, "clearPackedInstanceArrayPool");
    }

    /** Starts a frame for both budgets, then reserves and finishes one external build. */
    private MeshBudgetLease reserveBuilt(long bytes) {
        // Both frame counters restart on every call, as in startFrame.
        RenderResourceBudget.beginFrame();
        PersistentKineticVboCache.beginFrame();
        MeshBudgetLease lease = PersistentKineticVboCache.reserveExternalMesh(bytes, false);
        // A null lease means the reservation was refused; nothing is recorded, so the caller sees
        // the null.
        if (lease != null) {
            leases.add(lease);
            // Recording a build time ends the pending build; without it the next reservation would
            // be refused, as the first test shows.
            PersistentKineticVboCache.recordExternalBuildTime(System.nanoTime());
        }
        return lease;
    }

    @Test
    void externalCachesLeaseOneBuildAtATime() {
        MeshBudgetLease first = PersistentKineticVboCache.reserveExternalMesh(1000L, false);
        assertNotNull(first);
        leases.add(first);
        // While the first build is still pending, a second reservation of the same size returns
        // null.
        assertNull(PersistentKineticVboCache.reserveExternalMesh(1000L, false));
        // Once the build time is recorded, the next reservation succeeds without a new frame.
        PersistentKineticVboCache.recordExternalBuildTime(System.nanoTime());
        MeshBudgetLease second = PersistentKineticVboCache.reserveExternalMesh(1000L, false);
        assertNotNull(second);
        leases.add(second);
        PersistentKineticVboCache.recordExternalBuildTime(System.nanoTime());
    }

    @Test
    void emptyAndOversizedRequestsAreRefused() {
        // Zero and negative sizes are refused outright.
        assertNull(PersistentKineticVboCache.reserveExternalMesh(0L, false));
        assertNull(PersistentKineticVboCache.reserveExternalMesh(-5L, false));
        // One byte over the external budget is refused, also with the last argument set to true.
        assertNull(PersistentKineticVboCache.reserveExternalMesh(PersistentKineticVboCache.externalMeshBudget() + 1L,
                true));
    }

    @Test
    void externalMeshesShareHalfTheCacheAndCloseOnce() {
        assertEquals(48L * MIB, PersistentKineticVboCache.externalMeshBudget());
        // Six leases of 8 MiB use exactly 48 MiB, the whole external budget.
        for (int i = 0; i < 6; i++) {
            assertNotNull(reserveBuilt(8L * MIB), "lease " + i);
        }
        // With the budget full, even 1000 bytes do not fit.
        assertNull(reserveBuilt(1000L));
        MeshBudgetLease closed = leases.get(0);
        closed.close();
        // The second close must not return the 8 MiB again.
        closed.close();
        // The single 8 MiB freed by the close fits exactly one new lease.
        assertNotNull(reserveBuilt(8L * MIB));
        // A second close that gave its bytes back twice would leave room here.
        assertNull(reserveBuilt(1000L));
    }

    @Test
    void packedInstancesKeepPoseColorAndLight() throws Throwable {
        // A rotation plus a translation, so the pose fits a rigid bucket.
        Matrix4f pose = new Matrix4f().rotateY(0.7F).translate(3, 4, 5);
        // create takes the stride in floats and two flags for colour and light; the strides used
        // are 12, 16 with colour and 14 with light.
        Object rigid = bucket(12, false, false);
        Object colored = bucket(16, true, false);
        Object lit = bucket(14, false, true);
        try {
            // add returns true when the pose is stored; -1 and 0 are the colour and light passed
            // to buckets that do not keep them.
            assertEquals(true, call(rigid, "add", pose, -1, 0));
            Matrix4f read = new Matrix4f();
            call(rigid, "firstPose", read);
            // The pose is read back within 1e-6 per element.
            assertTrue(read.equals(pose, 1.0E-6F));
            call(colored, "add", pose, 0x80FF0000, 0);
            // A colour with alpha 0x80 comes back unchanged, so the bucket keeps alpha as well as
            // RGB.
            assertEquals(0x80FF0000, call(colored, "firstColor"));
            call(lit, "add", pose, -1, 0x00F000A0);
            assertEquals(0x00F000A0, call(lit, "firstPackedLight"));
        } finally {
            // Recycling in finally returns the arrays to the pool even if an assertion fails;
            // closeLeases then empties the pool.
            call(rigid, "recycle");
            call(colored, "recycle");
            call(lit, "recycle");
        }
    }

    @Test
    void bucketsGrowInOrderAndRollBackOnlyWhatTheyHold() throws Throwable {
        Object bucket = bucket(12, false, false);
        try {
            for (int i = 0; i < 40; i++) {
                // The x translation of each pose equals its index, so m30 shows which pose is
                // first.
                call(bucket, "add", new Matrix4f().translate(i, 0, 0), -1, 0);
            }
            // Dropping the first pose leaves 39 poses and moves pose 1 to the front.
            call(bucket, "consumeFirst");
            Matrix4f first = new Matrix4f();
            call(bucket, "firstPose", first);
            // The first pose now has x translation 1.
            assertEquals(1.0F, first.m30());
            for (int i = 0; i < 39; i++) {
                // Removing the 39 remaining poses from the end empties the bucket.
                call(bucket, "removeLast");
            }
            // One more removal than the bucket holds throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> call(bucket, "removeLast"));
        } finally {
            call(bucket, "recycle");
        }
    }

    @Test
    void exactPoseRotatesAboutTheBlockCentre() throws Throwable {
        // Starts from an identity PoseStack and turns a quarter turn about Y.
        Matrix4f pose = (Matrix4f) callStatic(PersistentKineticVboCache.class, "exactInstancePose",
                new PoseStack(), Direction.Axis.Y, (float) (Math.PI / 2.0D));
        Vector3f centre = pose.transformPosition(new Vector3f(0.5F, 0.5F, 0.5F));
        Vector3f edge = pose.transformPosition(new Vector3f(1.0F, 0.5F, 0.5F));
        // The block centre stays put. The edge offset (0.5, 0, 0) rotated by pi/2 about Y becomes
        // (0, 0, -0.5), giving (0.5, 0.5, 0).
        assertTrue(centre.equals(new Vector3f(0.5F, 0.5F, 0.5F), 1.0E-5F));
        assertTrue(edge.equals(new Vector3f(0.5F, 0.5F, 0.0F), 1.0E-5F));
    }

    @Test
    void makeRoomEvictsLeastRecentlyUsedAndSparesThisFrame() throws Throwable {
        // Three 100-byte entries last used in frames 2, 1 and 10; the calls below run in frame 10,
        // then 11.
        Object old = entry(100L, 2L);
        Object older = entry(100L, 1L);
        Object current = entry(100L, 10L);
        Map<Object, Object> cache = cache();
        Object oldKey = key(), olderKey = key(), currentKey = key();
        cache.put(oldKey, old);
        cache.put(olderKey, older);
        cache.put(currentKey, current);
        // Entries put straight into the map skip the byte accounting, so cachedBytes is set to
        // their 300-byte sum.
        setStatic("cachedBytes", 300L);

        // Room for 100 of 300 bytes: only the oldest entry goes.
        assertEquals(true, callStatic(PersistentKineticVboCache.class, "makeRoom", 100L, 300L, 10L));
        // The first call needs 100 bytes under a 300-byte budget, so 200 may remain; evicting the
        // frame-1 entry takes 300 down to 200.
        assertFalse(cache.containsKey(olderKey));
        assertTrue(cache.containsKey(oldKey));
        // Room for 250: the next oldest goes, and the entry used this frame stays, so it fails.
        assertEquals(false, callStatic(PersistentKineticVboCache.class, "makeRoom", 250L, 300L, 10L));
        // Needing 250 bytes leaves 50: evicting frame 2 gives 100, and the frame-10 entry was used
        // this frame, so the call stops and returns false.
        assertEquals(List.of(currentKey), new ArrayList<>(cache.keySet()));
        // A request larger than the whole budget evicts nothing.
        assertEquals(false, callStatic(PersistentKineticVboCache.class, "makeRoom", 400L, 300L, 11L));
        // 400 bytes is more than the 300-byte budget, so the call returns false before evicting
        // anything, even though in frame 11 the entry is no longer protected.
        assertTrue(cache.containsKey(currentKey));
    }

    private static Object bucket(int strideFloats, boolean colored, boolean light) throws Throwable {
        return callStatic(nested("PackedInstanceBucket"), "create", strideFloats, colored, light);
    }

    private static Object entry(long bytes, long lastUsedFrame) throws Throwable {
        // Only the byte size and the frame matter to eviction; lastUsedFrame is then forced
        // through reflection.
        Object entry = construct(nested("CacheEntry"), new VertexBuffer(VertexBuffer.Usage.STATIC), bytes, 4,
                false, false, false, false, false, null, null, null);
        Field frame = entry.getClass().getDeclaredField("lastUsedFrame");
        frame.setAccessible(true);
        frame.setLong(entry, lastUsedFrame);
        return entry;
    }

    private static Object key() throws Throwable {
        // Each call creates a new BlockState; the eviction test relies on the three keys staying
        // separate map entries.
        return construct(nested("CacheKey"), null, new BlockState(new Block()), null, 0, false, false,
                KineticIrisVboBuilder.Layout.TERRAIN, new KineticIrisVboBuilder.RenderedIds(0, 0, 0), 1L);
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> cache() throws ReflectiveOperationException {
        // CACHE is the static map that makeRoom evicts from.
        Field field = PersistentKineticVboCache.class.getDeclaredField("CACHE");
        field.setAccessible(true);
        return (Map<Object, Object>) field.get(null);
    }

    private static void setStatic(String name, long value) throws ReflectiveOperationException {
        Field field = PersistentKineticVboCache.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(null, value);
    }

    private static Class<?> nested(String name) throws ClassNotFoundException {
        return Class.forName(PersistentKineticVboCache.class.getName() + "$" + name);
    }

    private static Object construct(Class<?> type, Object... args) throws Throwable {
        // Takes the first declared constructor, so the nested type is assumed to declare just one.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException exception) {
            // Rethrows the constructor's own exception so that tests see its real type.
            throw exception.getCause();
        }
    }

    private static Object call(Object target, String name, Object... args) throws Throwable {
        return invoke(target.getClass(), target, name, args);
    }

    private static Object callStatic(Class<?> type, String name, Object... args) throws Throwable {
        return invoke(type, null, name, args);
    }

    /** Calls the private member by name and argument count, rethrowing what it throws. */
    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Throwable {
        // A method is matched by name and argument count only, so overloads of equal arity are not
        // told apart; whichever getDeclaredMethods lists first is called. Boxed arguments are
        // unboxed by invoke.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause();
                }
            }
        }
        // No method with that name and arity exists.
        throw new NoSuchMethodException(name);
    }
}
