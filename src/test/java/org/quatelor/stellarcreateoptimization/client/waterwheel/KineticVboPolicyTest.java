/*
 * Checks the static rules that decide whether a kinetic block entity and its pose may be drawn
 * from a cached vertex buffer. Pose matrices are tested as rigid or as finite, affine and
 * volume-keeping. Byte sizes are tested for wide arithmetic, block entities for exact stock
 * classes, and the render-state helpers for liveness, overstress tint and colour packing. Every
 * test calls the policy methods directly with hand-built matrices, entities or floats, so no frame
 * or cache state is involved.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.drill.DrillBlockEntity;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.BracketedKineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.SimpleKineticBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class KineticVboPolicyTest {
    /**
     * The block entities here get a null level in their constructors, so this position only fills
     * the constructor argument.
     */
    private static final BlockPos POS = new BlockPos(1, 2, 3);

    @Test
    void rigidInstancesNeedAPureRotation() {
        // A rotation followed by a translation still counts as rigid, so the translation column
        // does not affect the rigid check.
        assertTrue(KineticVboPolicy.supportsRigidInstancePose(new Matrix4f().rotateY(1.0F).translate(3, 4, 5)));
        Matrix4f scaled = new Matrix4f().scale(2.0F);
        assertFalse(KineticVboPolicy.supportsRigidInstancePose(scaled));
        // A uniform scale of 2 fails the rigid check but passes the general instance check, which
        // shows that only the rigid path requires unit scale.
        assertTrue(KineticVboPolicy.supportsInstancePose(scaled));
        // Mirrored: orthonormal but determinant -1.
        assertFalse(KineticVboPolicy.supportsRigidInstancePose(new Matrix4f().scale(-1.0F, 1.0F, 1.0F)));
    }

    @Test
    void instancePosesMustBeFiniteAffineAndKeepVolume() {
        // In JOML, m03 is column 0, row 3, which is the bottom row, so setting it makes the matrix
        // projective rather than affine, and it is refused.
        assertFalse(KineticVboPolicy.supportsInstancePose(new Matrix4f().m03(0.5F)));
        // m30 is the x translation, so a NaN anywhere in the matrix, the translation included,
        // rejects the pose.
        assertFalse(KineticVboPolicy.supportsInstancePose(new Matrix4f().m30(Float.NaN)));
        // A scale of 0.001 gives a determinant near 1e-9 and is refused, while the scale of 2
        // above passes, so the volume check rejects poses that nearly collapse.
        assertFalse(KineticVboPolicy.supportsInstancePose(new Matrix4f().scale(0.001F)));
        // A finite translation is accepted however far it lies from the origin.
        assertTrue(KineticVboPolicy.supportsInstancePose(new Matrix4f().translate(1.0E6F, 0, 0)));
    }

    @Test
    void vertexBytesAreWideAndChecked() {
        // The product is vertex count times stride: 24 * 52 = 1248.
        assertEquals(1248L, KineticVboPolicy.vertexBytes(24, 52));
        // 100,000,000 * 32 = 3.2e9 is larger than Integer.MAX_VALUE, so the product must be formed
        // in long to come out right.
        assertEquals(3_200_000_000L, KineticVboPolicy.vertexBytes(100_000_000, 32));
        // A negative vertex count is rejected with an exception rather than giving a negative
        // size.
        assertThrows(IllegalArgumentException.class, () -> KineticVboPolicy.vertexBytes(-1, 4));
    }

    @Test
    void onlyStockMachinesAreEligible() {
        BlockState cog = AllBlocks.COGWHEEL.getDefaultState();
        // A stock cogwheel is a BracketedKineticBlockEntity whose state is the small or the large
        // cogwheel.
        assertTrue(KineticVboPolicy.isStockCogwheel(new BracketedKineticBlockEntity(null, POS, cog)));
        assertTrue(KineticVboPolicy.isStockCogwheel(
                new BracketedKineticBlockEntity(null, POS, AllBlocks.LARGE_COGWHEEL.getDefaultState())));
        // The same class holding a shaft state does not count as a cogwheel.
        assertFalse(KineticVboPolicy.isStockCogwheel(
                new BracketedKineticBlockEntity(null, POS, AllBlocks.SHAFT.getDefaultState())));
        // A cogwheel state inside SimpleKineticBlockEntity is also refused, so the class and the
        // state must both match.
        assertFalse(KineticVboPolicy.isStockCogwheel(new SimpleKineticBlockEntity(null, POS, cog)));

        assertTrue(KineticVboPolicy.isStockDrill(new DrillBlockEntity(null, POS, cog)));
        // An anonymous subclass of DrillBlockEntity is refused, so the drill check wants the exact
        // class and not instanceof.
        assertFalse(KineticVboPolicy.isStockDrill(new DrillBlockEntity(null, POS, cog) { }));
        // The mixer is an eligible machine type but is not drawn with rigid instancing; the
        // millstone is.
        assertTrue(KineticVboPolicy.supportsKineticMachineType(MechanicalMixerBlockEntity.class));
        assertFalse(KineticVboPolicy.usesRigidMachineInstancing(MechanicalMixerBlockEntity.class));
        assertTrue(KineticVboPolicy.usesRigidMachineInstancing(MillstoneBlockEntity.class));
        // BracketedKineticBlockEntity is handled by the cogwheel check, not by the machine-type
        // list.
        assertFalse(KineticVboPolicy.supportsKineticMachineType(BracketedKineticBlockEntity.class));
    }

    @Test
    void onlyLiveEntitiesRender() {
        // The drill starts with a null level, which is the first non-renderable case after null
        // itself.
        DrillBlockEntity drill = new DrillBlockEntity(null, POS, AllBlocks.SHAFT.getDefaultState());
        assertFalse(KineticVboRenderStatePolicy.isRenderable(null));
        assertFalse(KineticVboRenderStatePolicy.isRenderable(drill));
        drill.setLevel(new ClientLevel());
        // Once a client level is set, the drill becomes renderable.
        assertTrue(KineticVboRenderStatePolicy.isRenderable(drill));
        drill.setRemoved();
        // setRemoved makes it non-renderable again even though the level is still set.
        assertFalse(KineticVboRenderStatePolicy.isRenderable(drill));
    }

    @Test
    void overstressTintBlendsFromWhite() {
        // At 0.5 the green and blue channels fall from 0xFF to 0x7F, since 255 * 0.5 = 127.5 lands
        // on 127, while red and alpha stay full.
        assertEquals(0xFFFF7F7F, KineticVboRenderStatePolicy.kineticColor(0.5F));
        // A negative input gives its own fixed tint instead of a blend toward red.
        assertEquals(0xFF00FFBB, KineticVboRenderStatePolicy.kineticColor(-1.0F));
        // Inputs above 1 are clamped to full red.
        assertEquals(0xFFFF0000, KineticVboRenderStatePolicy.kineticColor(3.0F));
        // Zero, NaN and positive infinity all fall back to white.
        assertEquals(KineticVboRenderStatePolicy.WHITE, KineticVboRenderStatePolicy.kineticColor(0.0F));
        assertEquals(KineticVboRenderStatePolicy.WHITE, KineticVboRenderStatePolicy.kineticColor(Float.NaN));
        assertEquals(KineticVboRenderStatePolicy.WHITE,
                KineticVboRenderStatePolicy.kineticColor(Float.POSITIVE_INFINITY));
    }

    @Test
    void onlyOpaqueUnitColorsAreCacheable() {
        // Here 0.5 packs to 0x80, since 127.5 rounds to 128, so packArgb rounds where kineticColor
        // above gives 0x7F.
        assertEquals(0xFFFF8000, KineticVboRenderStatePolicy.packArgb(1.0F, 0.5F, 0.0F, 1.0F));
        // Channels outside 0..1 are clamped before packing: 1.2 becomes 0xFF and -0.1 becomes 0.
        assertEquals(0xFFFF0000, KineticVboRenderStatePolicy.packArgb(1.2F, -0.1F, 0.0F, 1.0F));
        // Only fully opaque colours with every channel in 0..1 and not NaN can be cached; alpha
        // 0.99, a channel of 1.1, or NaN are refused.
        assertTrue(KineticVboRenderStatePolicy.isCacheableColor(1.0F, 1.0F, 1.0F, 1.0F));
        assertFalse(KineticVboRenderStatePolicy.isCacheableColor(1.0F, 1.0F, 1.0F, 0.99F));
        assertFalse(KineticVboRenderStatePolicy.isCacheableColor(1.1F, 1.0F, 1.0F, 1.0F));
        assertFalse(KineticVboRenderStatePolicy.isCacheableColor(Float.NaN, 1.0F, 1.0F, 1.0F));
    }
}
