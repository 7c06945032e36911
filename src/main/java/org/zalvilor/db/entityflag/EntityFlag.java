/*
 * Bit flags for entities: DISCARD is 1 and BEFORE_WRITE is 2, so they combine by OR.
 */
package org.zalvilor.db.entityflag;

public class EntityFlag {
	public static final int NONE = 0;
	public static final int DISCARD = 1;
	public static final int BEFORE_WRITE = 1 << 1;
}
