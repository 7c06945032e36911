package org.zalvilor.os;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers and random picks; safe to use from any thread.
 */
public class HawkRand {
	/**
	 * Random non-negative int
	 * 
	 * @return
	 */
	public static int randInt() {
		// The bound is exclusive, so the result lies in [0, Integer.MAX_VALUE - 1].
		return ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
	}

	/**
	 * Random int in [0, max]; 0 when max is 0 or less
	 * 
	 * @param max
	 * @return
	 */
	public static int randInt(int max) {
		if (max <= 0) {
			return 0;
		}
		// Computed in long so that max = Integer.MAX_VALUE does not overflow the bound max + 1.
		return (int) ThreadLocalRandom.current().nextLong((long) max + 1);
	}

	/**
	 * Random int in [min, max]; min when max is not above min
	 * 
	 * @param min
	 * @param max
	 * @return
	 */
	public static int randInt(int min, int max) {
		if (max <= min) {
			return min;
		}
		// Both ends are included: min -5 and max 5 give one of 11 values.
		return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1);
	}

	/**
	 * Shuffle a list in place
	 * 
	 * @param list
	 */
	public static <T> void randomOrder(List<T> list) {
		Collections.shuffle(list, ThreadLocalRandom.current());
	}

	/**
	 * Pick one object with a chance proportional to its weight; objects with a weight of 0 or less
	 * are never picked.
	 * 
	 * @param objs objects
	 * @param weights weight of the object at the same index
	 * @return null when no object has a positive weight
	 */
	public static <T> T randomWeightObject(List<T> objs, List<Integer> weights) {
		// Summed in long so that many large weights cannot overflow.
		long totalWeight = 0;
		for (Integer weight : weights) {
			if (weight > 0) {
				totalWeight += weight;
			}
		}

		if (totalWeight <= 0) {
			return null;
		}

		// With weights [3, 0, 2] the total is 5: a draw of 0..2 picks the first object and 3..4
		// picks the third.
		long randWeight = ThreadLocalRandom.current().nextLong(totalWeight);
		Iterator<T> objIt = objs.iterator();
		Iterator<Integer> weightIt = weights.iterator();
		// Lists of different length are walked only as far as the shorter one.
		while (objIt.hasNext() && weightIt.hasNext()) {
			T obj = objIt.next();
			int weight = weightIt.next();
			if (weight <= 0) {
				continue;
			}

			randWeight -= weight;
			if (randWeight < 0) {
				return obj;
			}
		}
		return null;
	}
}
