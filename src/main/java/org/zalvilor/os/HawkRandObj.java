/*
 * Lets an object report an integer weight through getWeight.
 */
package org.zalvilor.os;

public interface HawkRandObj {
	public int getWeight();
}
