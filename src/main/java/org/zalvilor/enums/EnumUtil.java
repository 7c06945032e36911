/*
 * Maps an int to an enum constant by its position in a given list, with null or a default when out
 * of range. random picks a constant through HawkRand.randInt over indexes 0 to length minus one.
 */
package org.zalvilor.enums;

import java.util.List;

import org.zalvilor.os.HawkRand;

public class EnumUtil {
	/**
	 * The list position decides the result, not the enum's own ordinal.
	 */
	public static <T extends Enum<T>> T valueOf(List<T> enumList, int value) {
		if (enumList != null && value >= 0 && value < enumList.size()) {
			return enumList.get(value);
		}
		return null;
	}
	
	public static <T extends Enum<T>> T valueOf(List<T> enumList, int value, T defValue) {
		T result = valueOf(enumList, value);
		if (result != null) {
			return result;
		}
		return defValue;
	}
	
	public static <T extends Enum<T>> T random(Class<T> enumClass) {
		int index = HawkRand.randInt(0, enumClass.getEnumConstants().length - 1);
		return enumClass.getEnumConstants()[index];
	}

}
