/*
 * Collects objects with integer weights in two parallel lists, kept index-aligned by always adding
 * to both together, and passes both lists to HawkRand.randomWeightObject to pick one.
 */
package org.zalvilor.os;

import java.util.LinkedList;
import java.util.List;

public class HawkWeightFactor<T> {
	private List<Integer> weightVals;
	
	private List<T> weightObjs;
	
	public HawkWeightFactor(){
		weightVals = new LinkedList<Integer>();
		weightObjs = new LinkedList<T>();
	}
	
	/**
	 * 添加随机对象
	 * @param weight
	 * @param weightObj
	 * @return
	 */
	public boolean addWeightObj(int weight, T weightObj){
		weightVals.add(weight);
		weightObjs.add(weightObj);
		return true;
	}
	
	/**
	 * 随机权重
	 * @return
	 */
	public T randomObj(){
		return HawkRand.randomWeightObject(weightObjs, weightVals);
	}

}
