package org.zalvilor.tuple;

import java.util.Objects;

/**
 * Tuple of 5 values, equal to another HawkTuple5 when all values are equal.
 */
public class HawkTuple5<F, S, T, FO, FI> implements HawkTuple {
	private final F first;
	private final S second;
	private final T third;
	private final FO fourth;
	private final FI fifth;

	/**
	 * Constructor
	 * 
	 * @param first
	 * @param second
	 * @param third
	 * @param fourth
	 * @param fifth
	 */
	public HawkTuple5(F first, S second, T third, FO fourth, FI fifth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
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

	public FI getFifth() {
		return fifth;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		HawkTuple5<?, ?, ?, ?, ?> other = (HawkTuple5<?, ?, ?, ?, ?>) obj;
		return Objects.equals(first, other.first)
				&& Objects.equals(second, other.second)
				&& Objects.equals(third, other.third)
				&& Objects.equals(fourth, other.fourth)
				&& Objects.equals(fifth, other.fifth);
	}

	@Override
	public int hashCode() {
		return HawkHashBuilder.create().append(first).append(second).append(third).append(fourth).append(fifth).toHashCode();
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ", " + fourth + ", " + fifth + ")";
	}
}
