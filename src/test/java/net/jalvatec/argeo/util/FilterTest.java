/*
 * Checks dynamicLowPassFilter at each of its three share ranges. Thresholds are 0.5 and 1.0, and
 * the output starts at zero. A change of 1.0 is taken whole, 0.5 by the minimum share, and 0.75 by
 * the midpoint share of 0.55.
 */
package net.jalvatec.argeo.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FilterTest {

	@Test
	public void theShareTakenGrowsWithTheChange() {
		float[] output = { 0, 0, 0 };
		Filter.dynamicLowPassFilter(0.5f, 1.0f, new float[] { 1.0f, 0.5f, 0.75f }, output);
		float mid = Filter.MIN_SMOOTHING_SHARE + (1 - Filter.MIN_SMOOTHING_SHARE) / 2;
		assertArrayEquals(new float[] { 1.0f, 0.5f * Filter.MIN_SMOOTHING_SHARE, 0.75f * mid }, output, 1e-6f);
	}
}
