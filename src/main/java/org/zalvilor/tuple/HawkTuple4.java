package org.zalvilor.tuple;

import java.util.Objects;

/**
 * Tuple of 4 values, equal to another HawkTuple4 when all values are equal.
 */
public class HawkTuple4<F, S, T, FO> extends HawkTuple3<F, S, T> {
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
		super(first, second, third);
		this.fourth = fourth;
	}

	public FO getFourth() {
		return fourth;
	}

	@Override
	public boolean equals(Object obj) {
		// The && stops on a false super.equals, whose class check guarantees the cast. Here the
		// first three values are already equal.
		return super.equals(obj) && Objects.equals(fourth, ((HawkTuple4<?, ?, ?, ?>) obj).fourth);
	}

	@Override
	protected HawkHashBuilder hashBuilder() {
		// The fourth value goes after the first three, so the hash follows value order.
		return super.hashBuilder().append(fourth);
	}

	@Override
	protected String values() {
		return super.values() + ", " + fourth;
	}
}
