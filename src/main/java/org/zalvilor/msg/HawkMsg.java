package org.zalvilor.msg;

import java.util.HashMap;
import java.util.Map;

import org.zalvilor.xid.HawkXID;

/**
 * Object message
 * 
 * A message from a source object to a target object, posted through HawkTaskManager and handled
 * on the target's thread. Apps subclass it; being pooled, clear() resets it for reuse.
 */
public class HawkMsg {
	/**
	 * Message type id
	 */
	protected int typeId;
	/**
	 * Source object
	 */
	protected HawkXID source;
	/**
	 * Target object
	 */
	protected HawkXID target;
	/**
	 * Message state: 0 new, 1 posted, 2 handled; set by the posting thread and the handling thread
	 */
	protected volatile int msgState;
	/**
	 * User data
	 */
	protected Map<String, Object> userData;

	public HawkMsg() {
	}

	public HawkMsg(int typeId) {
		this.typeId = typeId;
	}

	/**
	 * Get the message type id
	 * 
	 * @return
	 */
	public int getTypeId() {
		return typeId;
	}

	/**
	 * Set the message type id
	 * 
	 * @param typeId
	 */
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	/**
	 * Get the message class name
	 * 
	 * @return the full name of the message's class
	 */
	public String getClsName() {
		return getClass().getName();
	}

	/**
	 * Get the message name, never null: the profiler keys its counters by it
	 * 
	 * @return the simple class name (the full name for an anonymous class) and the type id, e.g.
	 *         "HawkRpcMsg-3"
	 */
	public String getMsgName() {
		String clsName = getClass().getSimpleName();
		// An anonymous class has an empty simple name. Its full name is used instead, for example
		// "Outer$1-3".
		if (clsName.isEmpty()) {
			clsName = getClass().getName();
		}
		return clsName + "-" + typeId;
	}

	/**
	 * Get the source object
	 * 
	 * @return
	 */
	public HawkXID getSource() {
		return source;
	}

	/**
	 * Set the source object
	 * 
	 * @param source
	 */
	public void setSource(HawkXID source) {
		this.source = source;
	}

	/**
	 * Get the target object
	 * 
	 * @return
	 */
	public HawkXID getTarget() {
		return target;
	}

	/**
	 * Set the target object
	 * 
	 * @param target
	 */
	public void setTarget(HawkXID target) {
		this.target = target;
	}

	/**
	 * Get the message state: 0 new, 1 posted, 2 handled
	 * 
	 * @return
	 */
	public int getMsgState() {
		return msgState;
	}

	/**
	 * Set the message state
	 * 
	 * @param msgState
	 */
	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	/**
	 * Add user data
	 * 
	 * @param key
	 * @param value
	 */
	public void addUserData(String key, Object value) {
		if (userData == null) {
			// The map is created on first use, so messages without user data carry none.
			userData = new HashMap<String, Object>();
		}
		userData.put(key, value);
	}

	/**
	 * Get user data
	 * 
	 * @param key
	 * @return null when the key was never added
	 */
	public Object getUserData(String key) {
		if (userData == null) {
			return null;
		}
		return userData.get(key);
	}

	/**
	 * Reset the message, before it goes back to the object pool
	 */
	public void clear() {
		// Every field goes back to its constructor default, including msgState, which returns to 0
		// (new), so a reused message starts fresh.
		typeId = 0;
		source = null;
		target = null;
		msgState = 0;
		if (userData != null) {
			// The map is emptied but kept, so a pooled message reuses its allocation.
			userData.clear();
		}
	}
}
