package org.quatelor.stellarcreateoptimization.config;

/**
 * Common read-only view of client particle policy.
 */
public interface ParticleThrottleSettings {
	/**
	 * Read-only view. This interface enforces no ranges, so values arrive unchecked.
	 */
	int maxPerTick();

	int nearDistance();

	int midDistance();

	int nearPercent();

	int midPercent();

	int farPercent();
}
