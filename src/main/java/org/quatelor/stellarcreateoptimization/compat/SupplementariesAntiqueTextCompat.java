/*
 * Looks up another mod's capability object reflectively, once, during class initialisation, and
 * lets callers test a capability against it. If the class or field cannot be loaded, it logs a
 * warning and leaves the constant null, and isAntiqueText then returns false for every argument.
 */
package org.quatelor.stellarcreateoptimization.compat;

import java.lang.reflect.Field;

import net.minecraftforge.common.capabilities.Capability;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

/**
 * Resolves Supplementaries' antique-text capability reflectively so it can be recognised
 * without a hard dependency; stays null when Supplementaries is absent.
 */
public final class SupplementariesAntiqueTextCompat {
	private static final Capability<?> ANTIQUE_TEXT = findCapability();

	private SupplementariesAntiqueTextCompat() {
	}

	public static boolean isAntiqueText(Capability<?> capability) {
		// This is a reference comparison. The null check stops a null argument from matching when
		// the lookup failed.
		return ANTIQUE_TEXT != null && capability == ANTIQUE_TEXT;
	}

	private static Capability<?> findCapability() {
		try {
			Class<?> handler = Class.forName(
				"net.mehvahdjukaar.supplementaries.common.capabilities.CapabilityHandler"
			);
			Field field = handler.getField("ANTIQUE_TEXT_CAP");
			return (Capability<?>) field.get(null);
		} catch (ReflectiveOperationException | LinkageError e) {
			StellarCreateOptimization.LOGGER.warn(
				"Supplementaries antique-text capability shortcut unavailable; using original lookup",
				e
			);
			return null;
		}
	}
}
