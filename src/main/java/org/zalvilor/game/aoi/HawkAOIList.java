/*
 * Indexes objects along one axis in an array of concurrent sets, one bucket per integer
 * coordinate. Range queries scan only the buckets within searchRadius of a point. Each instance
 * tests just its own axis, so the scene keeps one list for X and one for Y and intersects their
 * results. add, update and remove keep an object's bucket matched to its coordinate and return the
 * objects whose view covers it.
 */
package org.zalvilor.game.aoi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zalvilor.collection.ConcurrentHashSet;

/**
 * AOI单轴队列
 * 
 */
public class HawkAOIList {
	/**
	 * 一般视野数量
	 */
	final static int DEFAULT_VIEW_COUNT = 2048;

	/**
	 * AOI场景对象
	 */
	HawkAOIScene aoiScene;
	/**
	 * 轴类型
	 */
	private AxisType axisType;
	/**
	 * 搜索半径
	 */
	private int searchRadius;
	/**
	 * 所有aoi对象结构集
	 */
	private AOIObjSet[] aoiObjs;

	/**
	 * 轴类型
	 * 
	 */
	protected enum AxisType {
		/**
		 * X轴
		 */
		X_AXIS,
		/**
		 * Y轴
		 */
		Y_AXIS,
	}

	/**
	 * AOI对象并发set
	 * 
	 */
	class AOIObjSet extends ConcurrentHashSet<HawkAOIObj> {
	}

	/**
	 * 构造函数
	 * 
	 * @param axisType
	 * @param count
	 */
	protected HawkAOIList(HawkAOIScene aoiScene, AxisType axisType, int count, int searchRadius) {
		this.aoiScene = aoiScene;
		this.axisType = axisType;
		this.searchRadius = searchRadius;
		// There are count + 1 buckets, so coordinates 0 through count inclusive are valid.
		this.aoiObjs = new AOIObjSet[count + 1];

		for (int i = 0; i <= count; i++) {
			aoiObjs[i] = new AOIObjSet();
		}
	}

	/**
	 * 获取当前在视野中的其他对象
	 * 
	 * @param aoiObj
	 * @return
	 */
	public Set<HawkAOIObj> getInviewObjs(HawkAOIObj aoiObj) {
		Set<HawkAOIObj> inviewObjs = getInviewObjs(aoiObj.getX(), aoiObj.getY(), aoiObj.getViewRadiusX(), aoiObj.getViewRadiusY(), null);
		// The query box is centred on the object, which can match itself, so the object is removed
		// from the result.
		inviewObjs.remove(aoiObj);
		return inviewObjs;
	}

	/**
	 * 获取当前在视野中的其他对象
	 * 
	 * @param x
	 * @param y
	 * @param viewRadiusX
	 * @param viewRadiusY
	 * @param objMap
	 * @return
	 */
	public Set<HawkAOIObj> getInviewObjs(int x, int y, int viewRadiusX, int viewRadiusY, Map<HawkAOIObj, Integer> objMap) {
		// Only buckets within searchRadius are scanned, so an object farther away on this axis is
		// never found, even when the view radius is larger.
		int start = x - searchRadius;
		int end = x + searchRadius;
		if (axisType == AxisType.Y_AXIS) {
			start = y - searchRadius;
			end = y + searchRadius;
		}

		// Clamped to the array: with searchRadius 10, x 5 and 101 buckets, start becomes 0 and end
		// becomes 15.
		start = Math.min(aoiObjs.length - 1, Math.max(0, start));
		end = Math.min(aoiObjs.length - 1, Math.max(0, end));

		if (start <= end && viewRadiusX > 0 && viewRadiusY > 0) {
			Set<HawkAOIObj> inviewObjs = null;
			if (objMap == null) {
				inviewObjs = new HashSet<HawkAOIObj>(DEFAULT_VIEW_COUNT);
			}

			for (int i = start; i <= end; i++) {
				for (HawkAOIObj targetObj : aoiObjs[i]) {
					boolean inView = true;
					if (axisType == AxisType.X_AXIS) {
						// An object counts when its extent, half its width on each side of its
						// coordinate, overlaps the view interval.
						int widthRadius = targetObj.getWidth() / 2;
						if (targetObj.getX() + widthRadius < x - viewRadiusX || targetObj.getX() - widthRadius > x + viewRadiusX) {
							inView = false;
						}
					} else {
						int heightRadius = targetObj.getHeight() / 2;
						if (targetObj.getY() + heightRadius < y - viewRadiusY || targetObj.getY() - heightRadius > y + viewRadiusY) {
							inView = false;
						}
					}

					if (inView) {
						// With a map, each match adds one to that object's counter. Calling the X
						// list and then the Y list with the same map leaves 2 on objects that are
						// inside on both axes.
						if (objMap == null) {
							inviewObjs.add(targetObj);
						} else {
							Integer flag = objMap.get(targetObj);
							if (flag == null) {
								objMap.put(targetObj, 1);
							} else {
								objMap.put(targetObj, flag + 1);
							}
						}
					}
				}
			}

			return objMap == null ? inviewObjs : objMap.keySet();
		}

		return new HashSet<HawkAOIObj>();
	}

	/**
	 * 检测一个对象是否在另一个对象的视野中
	 * 
	 * @param aoiObj
	 * @param targetObj
	 * @return
	 */
	public boolean checkObjInview(HawkAOIObj aoiObj, HawkAOIObj targetObj) {
		boolean inView = true;
		if (axisType == AxisType.X_AXIS) {
			int widthRadius = targetObj.getWidth() / 2;
			// aoiObj is the viewer and targetObj is the object being seen. A viewer whose radius
			// on this axis is zero or less sees nothing.
			if (aoiObj.getViewRadiusX() <= 0 || (targetObj.getX() + widthRadius < aoiObj.getX() - aoiObj.getViewRadiusX() || targetObj.getX() - widthRadius > aoiObj.getX() + aoiObj.getViewRadiusX())) {
				inView = false;
			}

		} else {
			int heightRadius = targetObj.getHeight() / 2;
			if (aoiObj.getViewRadiusY() <= 0 || (targetObj.getY() + heightRadius < aoiObj.getY() - aoiObj.getViewRadiusY() || targetObj.getY() - heightRadius > aoiObj.getY() + aoiObj.getViewRadiusY())) {
				inView = false;
			}
		}
		return inView;
	}

	/**
	 * 获取事件搜索半径内的所有事件监听对象
	 * 
	 * @param aoiObj
	 * @return
	 */
	public Set<HawkAOIObj> getEffectObjs(HawkAOIObj aoiObj) {
		Set<HawkAOIObj> effectObjs = new HashSet<HawkAOIObj>(DEFAULT_VIEW_COUNT);
		int start = aoiObj.getX() - searchRadius;
		int end = aoiObj.getX() + searchRadius;
		if (axisType == AxisType.Y_AXIS) {
			start = aoiObj.getY() - searchRadius;
			end = aoiObj.getY() + searchRadius;
		}

		start = Math.min(aoiObjs.length - 1, Math.max(0, start));
		end = Math.min(aoiObjs.length - 1, Math.max(0, end));

		for (int i = start; start <= end && i <= end; i++) {
			for (HawkAOIObj targetObj : aoiObjs[i]) {
				// Each candidate is the viewer here, so the result is the set of objects whose own
				// view reaches aoiObj.
				if (checkObjInview(targetObj, aoiObj)) {
					effectObjs.add(targetObj);
				}
			}
		}

		return effectObjs;
	}

	/**
	 * 插入对象信息
	 * 
	 * @param aoiObj
	 * @return
	 */
	protected Set<HawkAOIObj> add(HawkAOIObj aoiObj) {
		int position = aoiObj.getX();
		if (axisType == AxisType.Y_AXIS) {
			position = aoiObj.getY();
		}

		if (position >= 0 && position <= aoiObjs.length - 1) {
			aoiObjs[position].add(aoiObj);
			// Before the scene reports initialisation, the object is placed but null is returned.
			if (aoiScene.isInitOK()) {
				return getEffectObjs(aoiObj);
			}
		}

		return null;
	}

	/**
	 * 更新坐标
	 * 
	 * @param aoiObj
	 * @param position
	 * @return
	 */
	protected Set<HawkAOIObj> update(HawkAOIObj aoiObj, int position) {
		int oldPosition = aoiObj.getX();
		if (axisType == AxisType.Y_AXIS) {
			oldPosition = aoiObj.getY();
		}

		if (oldPosition >= 0 && oldPosition <= aoiObjs.length - 1 && (position >= 0 && position <= aoiObjs.length - 1)) {
			// The bucket move must come before setX or setY, because the old bucket is found from
			// the coordinate that is about to change.
			aoiObjs[oldPosition].remove(aoiObj);
			aoiObjs[position].add(aoiObj);
			if (axisType == AxisType.X_AXIS) {
				aoiObj.setX(position);
			} else {
				aoiObj.setY(position);
			}
			return getEffectObjs(aoiObj);
		}

		return null;
	}

	/**
	 * 删除对象信息
	 * 
	 * @param aoiObj
	 * @return
	 */
	protected Set<HawkAOIObj> remove(HawkAOIObj aoiObj) {
		int position = aoiObj.getX();
		if (axisType == AxisType.Y_AXIS) {
			position = aoiObj.getY();
		}

		if (position >= 0 && position <= aoiObjs.length - 1) {
			aoiObjs[position].remove(aoiObj);
			return getEffectObjs(aoiObj);
		}

		return null;
	}
}
