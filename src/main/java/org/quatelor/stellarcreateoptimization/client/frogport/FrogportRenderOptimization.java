/*
 * Holds static state describing which Frogport renderer and part is currently being drawn, so that
 * the rendering helpers can ask whether the fast paths apply. enterRenderer and exitRenderer keep
 * a nesting depth, and only the outermost entry decides eligibility and the shadow-pass flags. A
 * part can be entered only inside that outermost eligible renderer and only one at a time; exiting
 * the renderer clears everything.
 */
package org.quatelor.stellarcreateoptimization.client.frogport;

import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class FrogportRenderOptimization {
   private static int rendererDepth;
   private static int partDepth;
   private static boolean optimizedRenderer;
   private static boolean shadowPass;
   private static boolean simplifiedShadow;
   private static FrogportRenderOptimization.Part part;

   private FrogportRenderOptimization() {
   }

   /**
    * The depth is raised before any check, so every call needs a matching exitRenderer, even when
    * it returns false. False means a shadow pass with shadows disabled, and the renderer should
    * draw nothing. Nested entries return true and leave the state unchanged.
    */
   public static boolean enterRenderer(FrogportBlockEntity blockEntity) {
      rendererDepth++;
      if (rendererDepth != 1) {
         return true;
      } else {
         partDepth = 0;
         part = null;
         optimizedRenderer = isEligible(blockEntity);
         // Shadow handling is decided only for eligible block entities; others render as normal.
         shadowPass = optimizedRenderer && ShadersModHelper.isRenderingShadowPass();
         simplifiedShadow = false;
         if (!shadowPass) {
            return true;
         } else {
            StellarClientConfig.FrogportSettings settings = StellarClientConfig.frogport();
            // Passes true because this branch is already inside a shadow pass.
            if (FrogportShadowPolicy.omitDynamicRenderer(settings.shadowMode(), true)) {
               return false;
            } else {
               simplifiedShadow = FrogportShadowPolicy.useBodyOnly(
                  settings.shadowMode(), true, distanceSquared(blockEntity), settings.shadowSimplifiedDistance()
               );
               return true;
            }
         }
      }
   }

   public static void exitRenderer() {
      // An unbalanced exit at depth 0 is ignored, so the depth never goes negative.
      if (rendererDepth != 0 && --rendererDepth == 0) {
         partDepth = 0;
         part = null;
         optimizedRenderer = false;
         shadowPass = false;
         simplifiedShadow = false;
      }
   }

   /**
    * Returns false when nested, outside an eligible renderer or already inside a part; exitPart is
    * then a no-op.
    */
   public static boolean enterPart(FrogportRenderOptimization.Part requestedPart) {
      if (rendererDepth == 1 && optimizedRenderer && partDepth == 0) {
         partDepth = 1;
         part = requestedPart;
         return true;
      } else {
         return false;
      }
   }

   public static void exitPart() {
      if (partDepth != 0) {
         partDepth = 0;
         part = null;
      }
   }

   public static boolean isRendererOptimizable() {
      return rendererDepth == 1 && optimizedRenderer;
   }

   public static boolean isExtendedPart() {
      return rendererDepth == 1 && optimizedRenderer && partDepth == 1 && part != null;
   }

   public static boolean isRigidPart() {
      return isExtendedPart() && (part == FrogportRenderOptimization.Part.BODY || part == FrogportRenderOptimization.Part.HEAD);
   }

   public static boolean isTonguePart() {
      return isExtendedPart() && part == FrogportRenderOptimization.Part.TONGUE;
   }

   /**
    * True when the simplified-shadow policy applies to this outermost eligible renderer, so parts
    * other than the body can be skipped.
    */
   public static boolean shouldSkipDynamicShadowPart() {
      return rendererDepth == 1 && optimizedRenderer && shadowPass && simplifiedShadow;
   }

   private static boolean isEligible(FrogportBlockEntity blockEntity) {
      // The exact class check excludes subclasses. Virtual, level-less or removed entities, and
      // entities from a level other than the client's current one, are never optimised.
      if (blockEntity != null && blockEntity.getClass() == FrogportBlockEntity.class && !blockEntity.isVirtual() && blockEntity.hasLevel() && !blockEntity.isRemoved()) {
         ClientLevel level = Minecraft.getInstance().level;
         return level != null && blockEntity.getLevel() == level;
      } else {
         return false;
      }
   }

   /**
    * Squared distance from the camera to the block centre, to be compared with the squared
    * configured distance.
    */
   private static double distanceSquared(FrogportBlockEntity blockEntity) {
      Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
      BlockPos pos = blockEntity.getBlockPos();
      double x = pos.getX() + 0.5 - camera.x;
      double y = pos.getY() + 0.5 - camera.y;
      double z = pos.getZ() + 0.5 - camera.z;
      return x * x + y * y + z * z;
   }

   public static enum Part {
      BODY,
      HEAD,
      TONGUE;
   }
}
