package org.zalvilor.tuple;

import java.util.Objects;

/**
 * Tuple of 5 values, equal to another HawkTuple5 when all values are equal.
 */
public class HawkTuple5<F, S, T, FO, FI> extends HawkTuple4<F, S, T, FO> {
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
		super(first, second, third, fourth);
		this.fifth = fifth;
	}

	public FI getFifth() {
		return fifth;
	}

	@Override
	public boolean equals(Object obj) {
		// The cast is reached only after super.equals has matched the exact class and the first
		// four values.
		return super.equals(obj) && Objects.equals(fifth, ((HawkTuple5<?, ?, ?, ?, ?>) obj).fifth);
	}

	@Override
	protected HawkHashBuilder hashBuilder() {
		// The fifth value is appended last. Equal tuples append equal values in the same order and
		// so hash alike.
		return super.hashBuilder().append(fifth);
	}

	@Override
	protected String values() {
		return super.values() + ", " + fifth;
	}
}
