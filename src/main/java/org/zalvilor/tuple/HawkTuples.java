package org.zalvilor.tuple;

/**
 * 元组生成器
 * 
 * 
 */
public class HawkTuples {
	/**
	 * 创建2维元组对象
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static <F, S> HawkTuple2<F, S> tuple(F first, S second) {
		// These factories only infer type parameters. Each argument goes to the constructor in the
		// same position.
		return new HawkTuple2<F, S>(first, second);
	}

	/**
	 * 创建3维元组对象
	 * 
	 * @param first
	 * @param second
	 * @param third
	 * @return
	 */
	public static <F, S, T> HawkTuple3<F, S, T> tuple(F first, S second, T third) {
		return new HawkTuple3<F, S, T>(first, second, third);
	}

	/**
	 * 创建4维元组对象
	 * 
	 * @param first
	 * @param second
	 * @param third
	 * @param fourth
	 * @return
	 */
	public static <F, S, T, FO> HawkTuple4<F, S, T, FO> tuple(F first, S second, T third, FO fourth) {
		return new HawkTuple4<F, S, T, FO>(first, second, third, fourth);
	}

	/**
	 * 创建5维元组对象
	 * 
	 * @param first
	 * @param second
	 * @param third
	 * @param fourth
	 *@param fifth
	 * @return
	 */
	public static <F, S, T, FO, FI> HawkTuple5<F, S, T, FO, FI> tuple(F first, S second, T third, FO fourth, FI fifth) {
		return new HawkTuple5<F, S, T, FO, FI>(first, second, third, fourth, fifth);
	}
}
