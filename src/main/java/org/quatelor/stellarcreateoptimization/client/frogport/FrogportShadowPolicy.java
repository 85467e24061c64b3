/*
 * Decides from the configured shadow mode whether a Frogport's dynamic renderer is skipped in the
 * shadow pass or reduced to its body. Both answers are false outside a shadow pass.
 */
package org.quatelor.stellarcreateoptimization.client.frogport;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class FrogportShadowPolicy {
   private FrogportShadowPolicy() {
   }

   public static boolean omitDynamicRenderer(StellarClientConfig.FrogportShadowMode mode, boolean shadowPass) {
      return shadowPass && mode == StellarClientConfig.FrogportShadowMode.DISABLED;
   }

   /**
    * A non-positive distance simplifies at any range. Otherwise, with a distance of 32 the
    * threshold is 1024, so an entity 40 blocks away (squared 1600) is drawn body-only; the test is
    * inclusive at the threshold.
    */
   public static boolean useBodyOnly(StellarClientConfig.FrogportShadowMode mode, boolean shadowPass, double distanceSquared, int simplifiedDistance) {
      if (shadowPass && mode == StellarClientConfig.FrogportShadowMode.FAR_SIMPLIFIED) {
         if (simplifiedDistance <= 0) {
            return true;
         } else {
            return distanceSquared >= simplifiedDistance * (double)simplifiedDistance;
         }
      } else {
         return false;
      }
   }
}
