/*
 * Blends new sensor readings into a running output array in place, one component at a time. Small
 * changes are damped as noise, while large changes come through at once.
 */
package net.jalvatec.argeo.util;

/**
 * Smoothing of sensor readings.
 */
public class Filter {

	/** The share of a change taken when it is at or below the low threshold, which smooths the noise. */
	public static final float MIN_SMOOTHING_SHARE = 0.1f;

	/**
	 * Moves each output component toward its input by a share that grows with the size of the
	 * change: a change at or above highThreshold is taken whole, one at or below lowThreshold only
	 * by {@link #MIN_SMOOTHING_SHARE}, and between the two the share rises linearly.
	 */
	public static void dynamicLowPassFilter(float lowThreshold, float highThreshold, float[] input, float[] output) {
		// The loop runs to output.length, so input must be at least as long as output.
		for (int i = 0; i < output.length; i++) {
			float change = Math.abs(input[i] - output[i]);
			float share;
			if (change >= highThreshold) {
				share = 1;
			} else if (change <= lowThreshold) {
				share = MIN_SMOOTHING_SHARE;
			} else {
				// With thresholds 0.5 and 1.0, a change of 0.75 gets 0.1 + 0.9 × 0.25 / 0.5 = 0.55
				// of the step.
				share = MIN_SMOOTHING_SHARE + (1 - MIN_SMOOTHING_SHARE) * (change - lowThreshold) / (highThreshold - lowThreshold);
			}
			// The output is updated in place, so the caller keeps the same array from one reading
			// to the next.
			output[i] += share * (input[i] - output[i]);
		}
	}
}
