package org.zalvilor.tuple;

import java.util.Objects;

/**
 * Tuple of 3 values, equal to another HawkTuple3 when all values are equal.
 */
public class HawkTuple3<F, S, T> implements HawkTuple {
	private final F first;
	private final S second;
	private final T third;

	/**
	 * Constructor
	 * 
	 * @param first
	 * @param second
	 * @param third
	 */
	public HawkTuple3(F first, S second, T third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	public T getThird() {
		return third;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		HawkTuple3<?, ?, ?> other = (HawkTuple3<?, ?, ?>) obj;
		return Objects.equals(first, other.first)
				&& Objects.equals(second, other.second)
				&& Objects.equals(third, other.third);
	}

	@Override
	public int hashCode() {
		return HawkHashBuilder.create().append(first).append(second).append(third).toHashCode();
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
