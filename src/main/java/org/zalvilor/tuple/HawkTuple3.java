package org.zalvilor.tuple;

import java.util.Objects;

/**
 * Tuple of 3 values, equal to another HawkTuple3 when all values are equal.
 */
public class HawkTuple3<F, S, T> extends HawkTuple2<F, S> {
	private final T third;

	/**
	 * Constructor
	 * 
	 * @param first
	 * @param second
	 * @param third
	 */
	public HawkTuple3(F first, S second, T third) {
		super(first, second);
		this.third = third;
	}

	public T getThird() {
		return third;
	}

	@Override
	public boolean equals(Object obj) {
		// The cast is reached only when super.equals is true, which has already checked that obj
		// is exactly this class, so it cannot fail.
		return super.equals(obj) && Objects.equals(third, ((HawkTuple3<?, ?, ?>) obj).third);
	}

	@Override
	protected HawkHashBuilder hashBuilder() {
		return super.hashBuilder().append(third);
	}

	@Override
	protected String values() {
		return super.values() + ", " + third;
	}
}
