package org.zalvilor.tuple;

import java.util.Objects;

/**
 * Tuple of 4 values, equal to another HawkTuple4 when all values are equal.
 */
public class HawkTuple4<F, S, T, FO> implements HawkTuple {
	private final F first;
	private final S second;
	private final T third;
	private final FO fourth;

	/**
	 * Constructor
	 * 
	 * @param first
	 * @param second
	 * @param third
	 * @param fourth
	 */
	public HawkTuple4(F first, S second, T third, FO fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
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

	public FO getFourth() {
		return fourth;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		HawkTuple4<?, ?, ?, ?> other = (HawkTuple4<?, ?, ?, ?>) obj;
		return Objects.equals(first, other.first)
				&& Objects.equals(second, other.second)
				&& Objects.equals(third, other.third)
				&& Objects.equals(fourth, other.fourth);
	}

	@Override
	public int hashCode() {
		return HawkHashBuilder.create().append(first).append(second).append(third).append(fourth).toHashCode();
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ", " + fourth + ")";
	}
}
