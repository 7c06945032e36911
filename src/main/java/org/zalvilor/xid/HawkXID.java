package org.zalvilor.xid;

/**
 * Object identifier
 * 
 * An immutable value of an object type and an id within that type. Equal values name the same
 * object: they are the keys of the object managers and of the tick sets, and their order is the
 * global lock order of HawkOrderlyLock.
 */
public class HawkXID implements Comparable<HawkXID> {
	/**
	 * Object type
	 */
	private final int type;
	/**
	 * Object id
	 */
	private final long id;

	private HawkXID(int type, long id) {
		this.type = type;
		this.id = id;
	}

	/**
	 * Create an object identifier
	 * 
	 * @param type object type, the key of its object manager (HawkApp.createObjMan)
	 * @param id id of the object within its type
	 * @return
	 */
	public static HawkXID valueOf(int type, long id) {
		return new HawkXID(type, id);
	}

	/**
	 * Get the object type
	 * 
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * Get the object id
	 * 
	 * @return
	 */
	public long getId() {
		return id;
	}

	/**
	 * Whether valid: a positive type and a non-zero id
	 * 
	 * @return
	 */
	public boolean isValid() {
		// Negative ids count as valid; only 0 does not.
		return type > 0 && id != 0;
	}

	/**
	 * Get the index of the object's thread
	 * 
	 * Deterministic, so one object's ticks, messages and protocols all go to one thread.
	 * 
	 * @param threadNum
	 * @return an index in [0, threadNum), 0 when threadNum is 0 or less
	 */
	public int getHashThread(int threadNum) {
		if (threadNum <= 0) {
			return 0;
		}
		// floorMod keeps negative ids in range: id -3 with 2 threads gives 1, where % would give
		// -1. The result is below threadNum, so the int cast cannot overflow.
		return (int) Math.floorMod(id, (long) threadNum);
	}

	@Override
	public int compareTo(HawkXID other) {
		// Type first, then id, so all objects of a type sort together. Order 0 matches equals.
		if (type != other.type) {
			return Integer.compare(type, other.type);
		}
		return Long.compare(id, other.id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HawkXID)) {
			return false;
		}
		HawkXID other = (HawkXID) obj;
		return type == other.type && id == other.id;
	}

	@Override
	public int hashCode() {
		// Long.hashCode folds the id's high and low 32 bits together.
		return 31 * type + Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "xid(type: " + type + ", id: " + id + ")";
	}
}
