package org.zalvilor.tuple;

/**
 * 元组验证接口
 * 
 *
 */
public interface HawkTuple {
	/**
	 * Test for equality with another object.
	 * 
	 * @param obj the object to be compared for equality with this tuple
	 * @return {@code true} if the specified object equals this tuple,
	 *         otherwise {@code false}
	 */
	public boolean equals(Object obj);

	/**
	 * Hash code of this tuple.
	 * 
	 * @return the hash code for this tuple
	 */
	public int hashCode();

	/**
	 * Convenient method to get the string representation of this object.
	 * 
	 * @return the string representation of this object.
	 *
	 */
	public String toString();
}
