package org.zalvilor.tuple;

import java.lang.reflect.Array;

/**
 * Hash代码建造者
 * 
 *
 */
public class HawkHashBuilder {
	/**
	 * 创建hash构造对象
	 * 
	 * @return
	 */
	public static HawkHashBuilder create() {
		return new HawkHashBuilder();
	}

	private int result = 17;

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(boolean field) {
		// Classic 17/37 combining: for example, with the start value 17, appending true gives
		// 37*17+1 = 630. Overflow simply wraps around.
		result = 37 * result + (field ? 1 : 0);
		return this;
	}

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(byte field) {
		result = 37 * result + field;
		return this;
	}

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(char field) {
		result = 37 * result + field;
		return this;
	}

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(short field) {
		result = 37 * result + field;
		return this;
	}

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(int field) {
		result = 37 * result + field;
		return this;
	}

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(long field) {
		// Folds the high 32 bits into the low 32 bits, the same way Long.hashCode does.
		result = 37 * result + (int) (field ^ (field >>> 32));
		return this;
	}

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(float field) {
		result = 37 * result + Float.floatToIntBits(field);
		return this;
	}

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(double field) {
		// Hashes the double's bit pattern through the long overload, so equal doubles give equal
		// contributions.
		append(Double.doubleToLongBits(field));
		return this;
	}

	/**
	 * 加入成员对象
	 * 
	 * @param field
	 * @return
	 */
	public HawkHashBuilder append(Object field) {
		if (field == null) {
			// A null still multiplies nothing in, so a null field only leaves the result
			// unchanged. It does not shift the previous fields the way appending 0 would.
			result += 0;
		} else if (field.getClass().isArray()) { // is an array
			// Array elements are appended from last to first, and nested arrays recurse. Element
			// order therefore matters, but reversed.
			for (int i = Array.getLength(field) - 1; i >= 0; i--) {
				append(Array.get(field, i));
			}
		} else {
			append(field.hashCode());
		}
		return this;
	}

	/**
	 * 输出构建后的hash值
	 * 
	 * @return
	 */
	public int toHashCode() {
		return result;
	}
}
