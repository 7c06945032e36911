package org.zalvilor.tuple;

import java.util.Objects;

/**
 * Tuple of 2 values, equal to another HawkTuple2 when all values are equal.
 */
public class HawkTuple2<F, S> implements HawkTuple {
	private final F first;
	private final S second;

	/**
	 * Constructor
	 * 
	 * @param first
	 * @param second
	 */
	public HawkTuple2(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class match, not instanceof: a HawkTuple2 never equals a HawkTuple3 with the same
		// first two values, which keeps equals symmetric. The subclass casts rely on this check.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		HawkTuple2<?, ?> other = (HawkTuple2<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	/**
	 * Hash builder over the values, extended by the longer tuples
	 */
	protected HawkHashBuilder hashBuilder() {
		// Values are appended in order, so (a, b) and (b, a) can hash differently. Subclasses
		// append theirs after these.
		return HawkHashBuilder.create().append(first).append(second);
	}

	@Override
	public int hashCode() {
		return hashBuilder().toHashCode();
	}

	/**
	 * The values separated by commas, extended by the longer tuples
	 */
	protected String values() {
		return first + ", " + second;
	}

	@Override
	public String toString() {
		return "(" + values() + ")";
	}
}
