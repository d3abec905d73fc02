/*
 * Clamps ints and longs to a lower bound, an upper bound or both, and builds a descending int
 * progression.
 */
package app.range;

import kotlin.ranges.IntProgression;

class RangesKt___RangesKt extends RangesKt__RangesKt {

	public static int coerceAtLeast(int val, int other) {
		// Returns other when val is below it, e.g. coerceAtLeast(2, 5) is 5.
		return (val < other) ? other : val;
	}
	
	public static long coerceAtLeast(long val, long other) {
		return (val < other) ? other : val;
	}

	public static int coerceAtMost(int val, int other) {
		return (val > other) ? other : val;
	}
	
	public static long coerceAtMost(long val, long other) {
		return (val > other) ? other : val;
	}
	
	public static int coerceIn(int value, int minimumValue, int maximumValue) {
		// Equal bounds are allowed and return that bound, e.g. coerceIn(9, 3, 3) is 3.
		if (minimumValue > maximumValue) {
			throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
		} else if (value < minimumValue) {
			return minimumValue;
		} else {
			return value > maximumValue ? maximumValue : value;
		}
	}

	public static IntProgression downTo(int from, int to) {
		// Step -1, e.g. downTo(3, 1) yields 3, 2, 1.
		return IntProgression.Companion.fromClosedRange(from, to, -1);
	}
}
